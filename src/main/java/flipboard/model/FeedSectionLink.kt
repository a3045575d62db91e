package flipboard.model

import com.flipboard.data.models.ValidSectionLink

/** A link to a section as a feed names it. */
class FeedSectionLink(@JvmField val remoteid: String?, @JvmField val title: String?)

/** The link as a [ValidSectionLink]; null when it names no section. */
fun FeedSectionLink.toValidSectionLink() = remoteid?.let { ValidSectionLink(it, title) }
