package flipboard.gui.section

import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import flipboard.app.R

/** Shows the terms of use and privacy links, telling the server which screen they were opened from. */
fun setupTermsText(view: TextView, from: String) {
    view.text = Html.fromHtml(view.context.getString(R.string.terms_text, from), Html.FROM_HTML_MODE_LEGACY)
    view.movementMethod = LinkMovementMethod.getInstance()
}
