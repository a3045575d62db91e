package flipboard.model

/** An item that can be opened: it has an id and a source URL. */
class ValidItem(val feedItem: FeedItem)

fun FeedItem.toValidItem() = if (id != null && sourceURL != null) ValidItem(this) else null
