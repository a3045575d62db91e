package flipboard.model

/** An item that can be opened: it has an id and a source URL. */
class ValidItem(val id: String, val sourceURL: String, val feedItem: FeedItem)

fun FeedItem.toValidItem(): ValidItem? {
    val id = id ?: return null
    val url = sourceURL ?: return null
    return ValidItem(id, url, this)
}
