/*
 * Hands a text to the system share sheet: createIntent puts it under EXTRA_TEXT, and onCreate
 * reads it back, wraps it in an ACTION_SEND chooser and closes the activity at once, so this
 * screen never shows anything itself.
 */
package flipboard.social

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import mk.ShareTextBuilder
import sectionitems.SectionItem

/** Shares a text through the system's share sheet, then closes. */
class IntentShareActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The text is passed on as it arrived, so whatever the caller put under EXTRA_TEXT is
        // exactly what gets shared.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT))
        startActivity(Intent.createChooser(send, null))
        finish()
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun createIntent(context: Context, section: Section?, item: SectionItem<FeedItem>, navFrom: String) =
            createIntent(context, ShareTextBuilder.buildShareText(item))

        fun createIntent(context: Context, text: String): Intent =
            Intent(context, IntentShareActivity::class.java).putExtra(Intent.EXTRA_TEXT, text)
    }
}
