package extensions

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.TextView

object ViewExtensions {
    /** Shows [text], or hides the view when there is none. */
    fun bindText(view: TextView, text: CharSequence?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** The colour the theme gives [attr]; grey when the theme has none. */
    fun colorFromAttribute(context: Context, attr: Int): Int {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(attr, value, true)) value.data else Color.GRAY
    }
}
