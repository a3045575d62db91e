package flipboard.model

import com.flipboard.data.models.ValidSectionLink

/** A link from an item or comment to a section (an author's profile, a magazine, a topic). */
class FeedSectionLink(val remoteid: String?, val title: String?, val type: String? = null) {
    /** A topic's tag: its id without "topic/". */
    val topicTag get() = remoteid?.removePrefix("topic/")
}

/** Null when the link names no section. */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? = remoteid?.let { ValidSectionLink(it, title) }
