package flipboard.service

import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent
import flipboard.model.CommentPage
import flipboard.model.Commentary
import flipboard.model.FeedSectionLink
import flipboard.model.ItemCommentary

/**
 * The content server, the one way the app reaches it. The Application hands in its implementation.
 */
interface ContentService {
    /** Signs [name] in to [service]; false when the server refuses. */
    fun signIn(service: String, name: String): Boolean

    // --- section feed
    /** One page of a section's feed: the first when [pageKey] is null. */
    fun fetchFeed(sectionId: String, pageKey: String?): Feed

    /** The ads to show in a section. */
    fun fetchAds(sectionId: String): List<Ad>

    fun submitUsage(event: UsageEvent)

    /** Calls an ad's tracking or metric URL. */
    fun trackAd(url: String)

    /** A page of a feed; [pageKey] names the next page, null at the end of the feed. */
    class Feed(val items: List<FeedItem>, val pageKey: String?, val meta: Section.Meta?)
    // --- commentary of an item (its social activity); failures throw IOException ---
    /** [limit] top-level comments from [offset], newest first, each with its replies. */
    fun comments(socialActivityId: String, offset: Int, limit: Int): CommentPage
    fun likes(socialActivityId: String): List<Commentary>
    fun flips(socialActivityId: String): List<Commentary>
    /**
     * Posts [text] (as a reply to [parentId] when given) linking the [mentionIds]' sections. Returns the
     * server's warning when it holds the comment back as toxic, unless [force]; null once posted.
     */
    fun postComment(socialActivityId: String, text: String, parentId: String?, mentionIds: List<String>, force: Boolean): String?
    fun reportComment(socialActivityId: String, commentId: String)
    /** Deletes one of the user's own comments. */
    fun deleteComment(socialActivityId: String, commentId: String)
    /** Hides [userid]'s comments, likes and flips from the user. */
    fun blockUser(userid: String)

    // --- opening items: liking, flipping, an item's social activity
    /** The counts of the social activity's likes, comments and flips, and whether the user liked it. */
    fun socialActivity(socialActivityId: String): ItemCommentary
    /** Likes the item as the user, or takes the like back. */
    fun like(socialActivityId: String, liked: Boolean)
    /** Flips the item into the user's [magazine], with [text]. */
    fun flip(socialActivityId: String, magazine: FeedSectionLink, text: String?)
    /** The user's magazines, to flip into. */
    fun magazines(): List<FeedSectionLink>
}
