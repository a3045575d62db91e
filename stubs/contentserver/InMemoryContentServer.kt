package contentserver

import flipboard.json.JsonSerializer
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.ContentService
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import java.util.Collections

/**
 * Stand-in for the content server, which cannot be reached from here: it runs in-process and keeps
 * its data in memory. Sign-in is a plain stand-in that accepts any non-empty name.
 */
class InMemoryContentServer : ContentService {
    override fun signIn(service: String, name: String) = name.isNotBlank()

    // --- section feeds: seeded from contentserver/feeds.json; each fetch returns fresh copies
    private class SeedSection(val meta: Section.Meta?, val pages: List<List<FeedItem>>, val ads: List<Ad>?)

    private class Seed(val sections: Map<String, SeedSection>)

    private val feeds = JsonSerializer.fromJson(javaClass.getResource("/contentserver/feeds.json")!!.readText(), Seed::class.java).sections
    /** The usage events received, in order. */
    val usageEvents: MutableList<UsageEvent> = Collections.synchronizedList(ArrayList())
    /** The ad tracking and metric URLs called, in order. */
    val trackedAdUrls: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** A section's pages are numbered "0", "1", ...; an unknown section is empty. */
    override fun fetchFeed(sectionId: String, pageKey: String?): ContentService.Feed {
        val seed = feeds[sectionId] ?: return ContentService.Feed(emptyList(), null, null)
        val page = pageKey?.toInt() ?: 0
        val items = JsonSerializer.fromJson(JsonSerializer.toJson(seed.pages.getOrElse(page) { emptyList() }), Array<FeedItem>::class.java)
        return ContentService.Feed(items.toList(), (page + 1).takeIf { it < seed.pages.size }?.toString(), seed.meta)
    }

    override fun fetchAds(sectionId: String): List<Ad> =
        JsonSerializer.fromJson(JsonSerializer.toJson(feeds[sectionId]?.ads.orEmpty()), Array<Ad>::class.java).toList()

    override fun submitUsage(event: UsageEvent) {
        usageEvents += event
    }

    override fun trackAd(url: String) {
        trackedAdUrls += url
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

    // --- opening items: liking and flipping go to the commentary; the magazines come from item_actions.json
    private class ItemActionsSeed(val magazines: List<FeedSectionLink>)

    override fun socialActivity(socialActivityId: String) = commentary.socialActivity(socialActivityId)
    override fun like(socialActivityId: String, liked: Boolean) = commentary.like(socialActivityId, liked)
    override fun flip(socialActivityId: String, magazine: FeedSectionLink, text: String?) = commentary.flip(socialActivityId, magazine, text)
    override fun magazines() = JsonSerializer.fromJson(javaClass.getResource("/contentserver/item_actions.json")!!.readText(), ItemActionsSeed::class.java).magazines
}
