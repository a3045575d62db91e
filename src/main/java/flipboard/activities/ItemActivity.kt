/*
 * Shows one item as plain text: it looks the item up by its id across the user's sections and
 * opened sections, and falls back to the raw id when none of them holds it.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import flipboard.service.FlipboardManager

/** The item screen: the item's title, and the video it plays, if any. */
class ItemActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val user = FlipboardManager.instance.user
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID)
        // Sections are searched in order, the user's sections before the opened ones, and the
        // first non-null findItemById result wins.
        val item = (user.sections + user.openedSections).firstNotNullOfOrNull { it.findItemById(itemId) }
        setContentView(TextView(this).apply {
            // listOfNotNull drops a missing video URL, so the text is one line without a URL; with
            // title "A" and URL "u" it reads "A\nu".
            text = listOfNotNull(item?.strippedTitle ?: itemId, intent.getStringExtra(EXTRA_VIDEO_URL)).joinToString("\n")
        })
    }

    companion object {
        const val EXTRA_ITEM_ID = "extra_current_item"
        const val EXTRA_VIDEO_URL = "video_url"

        fun createIntent(context: Context, itemId: String?, navFrom: String): Intent =
            Intent(context, ItemActivity::class.java).putExtra(EXTRA_ITEM_ID, itemId).putExtra("nav_from", navFrom)
    }
}
