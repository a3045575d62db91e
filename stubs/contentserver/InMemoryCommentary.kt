/*
 * Every public call takes the object's lock and passes through answer(), directly or via
 * activity(), so a set nextError fails one call and is then cleared. Reads drop commentary whose
 * userid is blocked. A comment page's total counts replies too, but its has-more flag compares
 * offset plus limit with the top-level comments only. New top-level comments, likes and flips by
 * the seed's own user go to the front of their lists, while replies are appended to their
 * parent's.
 */
package contentserver

import flipboard.json.JsonSerializer
import flipboard.model.CommentPage
import flipboard.model.Commentary
import flipboard.model.FeedSectionLink
import flipboard.model.ItemCommentary
import java.io.IOException

/**
 * Stand-in for the content server's commentary (comments, replies, likes, flips, posting with its
 * toxic-comment check, reporting, deleting, blocking): kept in memory, seeded from commentary.json.
 * Set [nextError] to have the next call fail with that message.
 */
class InMemoryCommentary {
    private class Activity(val comments: MutableList<Commentary>, val likes: MutableList<Commentary>, val flips: MutableList<Commentary>)
    private class Seed(val me: Commentary, val toxicWords: List<String>, val toxicMessage: String, val activities: Map<String, Activity>)

    private val seed = JsonSerializer.fromJson(
        javaClass.getResource("/contentserver/commentary.json")!!.readText(), Seed::class.java)
    private val blocked = mutableSetOf<String>()
    private var nextId = 0
    var nextError: String? = null

    @Synchronized
    fun comments(socialActivityId: String, offset: Int, limit: Int): CommentPage {
        val comments = visible(activity(socialActivityId).comments)
        val all = comments.flatMap { listOf(it) + visible(it.referredByItems.orEmpty()) }
        val page = comments.drop(offset).take(limit).map { it.withReplies(visible(it.referredByItems.orEmpty())) }
        return CommentPage(page, all.size, offset + limit < comments.size)
    }

    @Synchronized
    fun likes(socialActivityId: String) = visible(activity(socialActivityId).likes)

    @Synchronized
    fun flips(socialActivityId: String) = visible(activity(socialActivityId).flips)

    @Synchronized
    fun postComment(socialActivityId: String, text: String, parentId: String?, mentionIds: List<String>, force: Boolean): String? {
        val activity = activity(socialActivityId)
        val words = text.lowercase().split(Regex("\\W+"))
        if (!force && seed.toxicWords.any { it in words }) return seed.toxicMessage
        val mentions = activity.comments.flatMap { listOf(it) + it.referredByItems.orEmpty() }
            .flatMap { it.sectionLinks.orEmpty() }.filter { it.remoteid in mentionIds }.distinctBy { it.remoteid }
        val me = seed.me
        val comment = Commentary("posted-${++nextId}", "comment", text, System.currentTimeMillis(), me.authorDisplayName,
            null, null, null, null, me.userid, me.sectionLinks.orEmpty() + mentions, null, false)
        val parent = parentId?.let { find(activity, it) ?: throw IOException("No comment $it") }
        if (parent == null) activity.comments.add(0, comment) else parent.referredByItems = parent.referredByItems.orEmpty() + comment
        return null
    }

    @Synchronized
    fun reportComment(socialActivityId: String, commentId: String) {
        (find(activity(socialActivityId), commentId) ?: throw IOException("No comment $commentId")).hidden = true
    }

    @Synchronized
    fun deleteComment(socialActivityId: String, commentId: String) {
        val activity = activity(socialActivityId)
        val comment = find(activity, commentId) ?: throw IOException("No comment $commentId")
        if (comment.userid != seed.me.userid) throw IOException("You can only delete your own comments")
        if (!activity.comments.remove(comment)) activity.comments.forEach { it.referredByItems = it.referredByItems?.minus(comment) }
    }

    @Synchronized
    fun blockUser(userid: String) {
        answer()
        blocked.add(userid)
    }

    private fun activity(socialActivityId: String): Activity {
        answer()
        return seed.activities[socialActivityId] ?: throw IOException("No social activity $socialActivityId")
    }

    private fun find(activity: Activity, id: String): Commentary? =
        activity.comments.flatMap { listOf(it) + it.referredByItems.orEmpty() }.firstOrNull { it.id == id }

    private fun visible(list: List<Commentary>) = list.filter { it.userid !in blocked }

    private fun Commentary.withReplies(replies: List<Commentary>) = Commentary(id, type, text, dateCreated, authorDisplayName,
        authorUsername, authorDescription, authorImage, replies, userid, sectionLinks, sourceURL, hidden)

    /** Fails with [nextError] once, when one is set. */
    private fun answer() {
        nextError?.let { nextError = null; throw IOException(it) }
    }

    // --- opening items: the user's likes and flips join the item's; the counts of all three
    @Synchronized
    fun socialActivity(socialActivityId: String): ItemCommentary {
        val comments = comments(socialActivityId, 0, Int.MAX_VALUE).commentCount
        val likes = likes(socialActivityId)
        return ItemCommentary(likes.size, comments, flips(socialActivityId).size, likes.any { it.userid == seed.me.userid })
    }

    @Synchronized
    fun like(socialActivityId: String, liked: Boolean) {
        val likes = activity(socialActivityId).likes
        likes.removeAll { it.userid == seed.me.userid }
        if (liked) likes.add(0, byMe("like", null, seed.me.sectionLinks))
    }

    @Synchronized
    fun flip(socialActivityId: String, magazine: FeedSectionLink, text: String?) {
        activity(socialActivityId).flips.add(0, byMe("flip", text, seed.me.sectionLinks.orEmpty() + magazine))
    }

    private fun byMe(type: String, text: String?, links: List<FeedSectionLink>?) = seed.me.let {
        Commentary("$type-${++nextId}", type, text, System.currentTimeMillis(), it.authorDisplayName, null, null, null, null, it.userid, links, null, false)
    }
}
