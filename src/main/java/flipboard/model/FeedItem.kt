package flipboard.model

import flipboard.service.AdManager

/**
 * One item of a section's feed as the content server sends it (a post, video, status, group of
 * items, ...). Two items are equal when they have the same id.
 */
class FeedItem(var type: String? = null) {
    var id: String? = null
    var title: String? = null
    var sourceURL: String? = null
    /** The children of a group item. */
    var items: List<FeedItem>? = null
    var groupType: String? = null
    var preselected = false
    /** The section's own cover item. */
    var isSectionCover = false
    /** False for an item next to which brand-safe ads may not go. */
    var brand_safe = true
    var full_bleed = false
    /** What the server asks the section to do, for an item of type "action". */
    var action: String? = null
    /** The content item that an ad item promotes. */
    var refersTo: FeedItem? = null
    @Transient var flintAd: Ad? = null
    @Transient var adHolder: AdManager.AdHolder? = null
    @Transient var parentGroup: FeedItem? = null

    val isPost get() = type == "post"
    val isVideo get() = type == "video"
    val isGroup get() = type == "group"
    val isStoryBoard get() = isGroup && groupType == "storyboard"
    val isStoryboardSection get() = type == "storyboard"
    val isDiscoMod get() = type == "disco_module"
    val isMraidAd get() = type == "mraid"
    val isMraidFullBleed get() = isMraidAd && full_bleed
    val isAdWithWebView get() = isMraidAd
    val isDfpCustomTemplateAd get() = type == "dfp_custom_template"

    fun hasSameSourceUrl(other: FeedItem) = sourceURL != null && sourceURL == other.sourceURL

    override fun equals(other: Any?) = this === other || id != null && other is FeedItem && id == other.id

    override fun hashCode() = id?.hashCode() ?: System.identityHashCode(this)
}
