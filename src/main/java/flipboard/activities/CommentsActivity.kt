/*
 * Shows an item's comments as plain text. createIntent puts only the item's social activity id
 * into the intent. onCreate fetches every comment in one call (offset 0, limit Int.MAX_VALUE). It
 * then writes each comment followed by its referredByItems as "author: text" lines into a single
 * TextView.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** The plain comments screen: the item's comments and replies, one per line. */
class CommentsActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val socialActivityId = intent.getStringExtra(EXTRA_SOCIAL_ACTIVITY_ID)
        // Without the extra there is no fetch, and the view is left empty.
        val comments = socialActivityId?.let { FlipboardManager.instance.contentService.comments(it, 0, Int.MAX_VALUE).comments }.orEmpty()
        val lines = comments.flatMap { listOf(it) + it.referredByItems.orEmpty() }.map { "${it.authorDisplayName}: ${it.text}" }
        setContentView(TextView(this).apply { text = lines.joinToString("\n") })
    }

    companion object {
        const val EXTRA_SOCIAL_ACTIVITY_ID = "social_activity_id"

        fun createIntent(context: Context, section: Section, item: FeedItem, navFrom: String, isCompact: Boolean, filter: UsageEvent.Filter?): Intent =
            Intent(context, CommentsActivity::class.java).putExtra(EXTRA_SOCIAL_ACTIVITY_ID, item.socialActivityId)
    }
}
