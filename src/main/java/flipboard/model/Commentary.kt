package flipboard.model

/** A comment, like or flip of an item as the content server sends it; replies are its referredByItems. */
class Commentary(
    val id: String,
    val type: String?,
    val text: String?,
    val dateCreated: Long,
    val authorDisplayName: String?,
    val authorUsername: String?,
    val authorDescription: String?,
    val authorImage: Image?,
    var referredByItems: List<Commentary>?,
    val userid: String?,
    val sectionLinks: List<FeedSectionLink>?,
    val sourceURL: String?,
    var hidden: Boolean,
)

/** One page of an item's top-level comments, newest first, with the count of all its comments and replies. */
class CommentPage(val comments: List<Commentary>, val commentCount: Int, val hasMore: Boolean)
