package contentserver

import flipboard.service.ContentService

/**
 * Stand-in for the content server, which cannot be reached from here: it runs in-process and keeps
 * its data in memory. Sign-in is a plain stand-in that accepts any non-empty name.
 */
class InMemoryContentServer : ContentService {
    val signedIn = mutableMapOf<String, String>()

    override fun signIn(service: String, name: String): Boolean {
        if (name.isBlank()) return false
        signedIn[service] = name
        return true
    }

    // --- commentary ---
    val commentary = InMemoryCommentary()
    override fun comments(socialActivityId: String, offset: Int, limit: Int) = commentary.comments(socialActivityId, offset, limit)
    override fun likes(socialActivityId: String) = commentary.likes(socialActivityId)
    override fun flips(socialActivityId: String) = commentary.flips(socialActivityId)
    override fun postComment(socialActivityId: String, text: String, parentId: String?, mentionIds: List<String>, force: Boolean) =
        commentary.postComment(socialActivityId, text, parentId, mentionIds, force)
    override fun reportComment(socialActivityId: String, commentId: String) = commentary.reportComment(socialActivityId, commentId)
    override fun deleteComment(socialActivityId: String, commentId: String) = commentary.deleteComment(socialActivityId, commentId)
    override fun blockUser(userid: String) = commentary.blockUser(userid)
}
