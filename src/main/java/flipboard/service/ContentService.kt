package flipboard.service

import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent

/**
 * The content server, the one way the app reaches it. The Application hands in its implementation.
 */
interface ContentService {
    /** Signs [name] in to [service]; false when the server refuses. */
    fun signIn(service: String, name: String): Boolean

    // --- section feed (issue 3)
    /** One page of a section's feed: the first when [pageKey] is null. */
    fun fetchFeed(sectionId: String, pageKey: String?): Feed

    /** The ads to show in a section. */
    fun fetchAds(sectionId: String): List<Ad>

    fun submitUsage(event: UsageEvent)

    /** Calls an ad's tracking or metric URL. */
    fun trackAd(url: String)

    /** A page of a feed; [pageKey] names the next page, null at the end of the feed. */
    class Feed(val items: List<FeedItem>, val pageKey: String?, val meta: Section.Meta?)
}
