package sectionitems

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * An item of a section's page as the item launcher sees it: its kind (the subclass) says what
 * opening it does. [sectionLink] is the section the item links to, when it names one.
 */
open class SectionItem<T : FeedItem>(val feedItem: T) {
    val id: String get() = feedItem.id.orEmpty()
    val sectionLink: Section? get() = feedItem.section?.let(::Section)
}

/** An item whose tap is logged. */
interface TrackableItem

/** An item whose source is viewed through [sourceLink]; its crvId is tracked when it opens. */
interface SourceLinkedItem<T : FeedItem> {
    val sourceLink: T?
}

/** A plain item (a post, a status, ...): opened by the item intent. */
class PostItem<T : FeedItem>(feedItem: T) : SectionItem<T>(feedItem), TrackableItem, SourceLinkedItem<T> {
    override val sourceLink get() = feedItem
}

/** A native ad: a tap is tracked, then opens its deeplink or the [innerItem] it promotes. */
class AdSectionItem<T : FeedItem>(feedItem: T, val innerItem: SectionItem<T>) : SectionItem<T>(feedItem) {
    val adData get() = feedItem.flintAd
    val clickUrl get() = feedItem.flintAd?.click_url
    val clickTrackingUrls get() = feedItem.flintAd?.click_tracking_urls
    val deeplinkUrl get() = feedItem.flintAd?.deeplink_url
}

/** An item with nothing to open. */
class EmptyItem<T : FeedItem>(feedItem: T) : SectionItem<T>(feedItem)

/** An item standing for a section: opening it opens that section. */
class ArticleItem(feedItem: FeedItem) : SectionItem<FeedItem>(feedItem) {
    val validSectionLink get() = feedItem.section.let { ValidSectionLink(it.remoteid, it.title) }
}

class AlbumItem(feedItem: FeedItem) : SectionItem<FeedItem>(feedItem)

/** An item shown in its own layout; opening it shows it in detail. */
class LayoutItem(feedItem: FeedItem) : SectionItem<FeedItem>(feedItem)

class VideoItem<T : FeedItem>(feedItem: T) : SectionItem<T>(feedItem)

/** A sponsored item: its landing page ([url]) opens in a custom tab. */
class PromotedItem<T : FeedItem>(feedItem: T) : SectionItem<T>(feedItem) {
    val url get() = feedItem.sourceURL
    fun feedItem() = feedItem
    fun shareText() = mk.ShareTextBuilder.buildShareText(this)
}

/** The kind of [this] item: an ad carrying the item's own kind, else that kind. */
fun FeedItem.toSectionItem(): SectionItem<FeedItem> = if (flintAd != null) AdSectionItem(this, contentKind()) else contentKind()

/** The item's kind by its type and, for an article, its section. */
private fun FeedItem.contentKind(): SectionItem<FeedItem> = when {
    type == "empty" -> EmptyItem(this)
    type == "article" && section != null -> ArticleItem(this)
    type == "album" -> AlbumItem(this)
    type == "layout" -> LayoutItem(this)
    isVideo -> VideoItem(this)
    type == "promoted" -> PromotedItem(this)
    else -> PostItem(this)
}
