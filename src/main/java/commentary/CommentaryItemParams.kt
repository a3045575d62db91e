package commentary

import com.flipboard.data.models.Commentary

typealias CommentaryItemParams = socialcard.SocialCardData
typealias ContentRequest = socialcard.ContentRequest

/** The loaded part of an item's comment thread. */
data class CommentThread(val comments: List<Commentary>, val hasMoreComments: Boolean)

fun emptyCommentThread() = CommentThread(emptyList(), false)
