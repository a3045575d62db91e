package flipboard.service

import flipboard.model.FeedItem

object FeedItemUtil {
    /** An item can be shown when it has an id and the user has not hidden it. */
    fun isEligible(item: FeedItem) = item.id != null && !FlipboardManager.instance.user.isItemHidden(item, true)
}
