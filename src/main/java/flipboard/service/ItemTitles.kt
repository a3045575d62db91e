package flipboard.service

import flipboard.model.FeedItem

object ItemTitles {
    /** The short title an item's origin goes by: its service's id (none for the app's own items). */
    fun shortTitleOf(item: FeedItem): String? = item.service
}
