package feed

import android.content.Context
import flipboard.app.R
import flipboard.model.FeedItem

object FeedItemFormatter {
    /** "By <author>", or null for an item without an author. */
    fun attributionText(item: FeedItem, context: Context): String? =
        item.authorDisplayName?.let { context.getString(R.string.attribution_by, it) }
}
