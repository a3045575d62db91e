/*
 * Robolectric tests for the SectionActivity paginator, which turns a section's items into pages
 * (groups), each with a page type such as favorite cover, regular, full-page ad or footer. Most
 * tests open sections that the in-memory content server answers, move the pager page by page and
 * compare the resulting page types and item ids. Others post fetch events straight onto the
 * section's event bus to control exactly which items arrive. Server answers, the cache and posted
 * work reach the main looper asynchronously, so each open and page change is followed by settle()
 * before anything is read.
 */
package flipboard.gui.section

import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import contentserver.InMemoryContentServer
import flipboard.activities.SectionActivity
import flipboard.gui.section.Group.PageType
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SectionPaginatorTest {
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * The cast throws if the manager's content service is not the in-memory server. Tests read its
     * recorded usage events and tracked ad URLs.
     */
    private val server get() = FlipboardManager.instance.contentService as InMemoryContentServer

    /** Lets the content server's answers, the cache and posted work reach the main thread. */
    private fun settle() = repeat(30) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * The lifecycle is driven step by step, not by setup(), so a saved Bundle can be handed to
     * both create and postCreate.
     */
    private fun open(sectionId: String, state: Bundle? = null): ActivityController<SectionActivity> =
        Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(context, sectionId, "test"))
            .create(state).start().postCreate(state).resume().visible().also { settle() }

    /**
     * Each page becomes a pair of page type and item ids, which can be compared for equality
     * across a recreate.
     */
    private val SectionActivity.pages get() = paginator.groups.map { it.pageType to it.items.map(FeedItem::id) }

    /**
     * Settling after the move lets the paginator react, for example by fetching and adding more
     * pages near the end.
     */
    private fun SectionActivity.pageTo(page: Int) {
        pager.currentItem = page
        settle()
    }

    /**
     * The title is set to the id, so a page's text can be matched by id.
     */
    private fun item(id: String, type: String = "post") = FeedItem(type).apply { this.id = id; title = id }

    /**
     * groups.size is read again on every pass because paging near the end can add groups. The loop
     * stops only on the last group as it stands then.
     */
    private fun SectionActivity.pageToEnd() { while (pager.currentItem < paginator.groups.size - 1) pageTo(pager.currentItem + 1) }

    @Test
    fun pagingASectionToItsEndFetchesMorePlacesItsAdsAndEndsWithTheFooter() {
        val activity = open("topic/long-reads").get()
        // The first page is a favorite cover before any paging.
        assertEquals(PageType.FAVORITE_COVER, activity.pages.first().first)
        activity.pageToEnd()
        val pages = activity.pages
        val ids = pages.flatMap { it.second }
        // No item id may appear on two pages.
        assertEquals(ids.distinct(), ids)
        // The fourteen stories arrive in order, across every fetch that paging triggered.
        assertEquals((1..14).map { "mixed-$it" }, ids.filter { it!!.startsWith("mixed") })
        assertEquals(PageType.FOOTER, pages.last().first)
        // If "ad-native-1" is missing, id is -1, so no page matches and indexOfFirst gives -1,
        // which fails against page 2.
        assertEquals(2, ids.indexOf("ad-native-1").let { id -> pages.indexOfFirst { id >= 0 && "ad-native-1" in it.second } })
        // single() fails unless there is exactly one full-page ad group.
        val fullPage = activity.paginator.groups.single { it.pageType == PageType.AD }
        // The ad's own page field is the index where it is expected to land.
        assertEquals(fullPage.ad!!.ad.page, activity.paginator.groups.indexOf(fullPage))
        val endOfFeed = server.usageEvents.filter { it.action == UsageEvent.EventAction.end_of_feed }
        assertEquals(1, endOfFeed.size)
        // One end-of-feed event, whose page number equals the total page count, footer included.
        assertEquals(pages.size, endOfFeed.single().data[UsageEvent.CommonEventData.page_num])
        // The full-page ad's impression URL has been reported to the server.
        assertTrue("https://ads.example/impression/full-1" in server.trackedAdUrls)
    }

    @Test
    fun rotatingBringsTheSamePagesBackAndKeepsTheReadersPage() {
        val controller = open("topic/long-reads")
        // Reads page 3, then records the pages so they can be compared after the activity is
        // recreated.
        controller.get().pageTo(3)
        val before = controller.get().pages
        controller.recreate()
        settle()
        assertEquals(before, controller.get().pages)
        assertEquals(3, controller.get().pager.currentItem)
    }

    @Test
    fun aNumberedSectionAnsweredAfterLayoutFillsItsNumberedPages() {
        val activity = open("topic/top-stories").get()
        // A second fetch after layout has finished must still fill the numbered pages.
        activity.paginator.section.fetch(null, true)
        settle()
        // Eight items are split 3, 4 and 1 (top-1..3, top-4..7, top-8), followed by an empty
        // footer page.
        assertEquals(listOf(1..3, 4..7, 8..8).map { r -> r.map { "top-$it" } } + listOf(emptyList()), activity.pages.map { it.second })
    }

    @Test
    fun withFullPageAdsOffOnlyNativeAdsArePlaced() {
        // commit() writes synchronously, so the setting is in place before the screen opens.
        FlipboardManager.instance.sharedPreferences.edit().putBoolean("allow_full_page_ads", false).commit()
        val activity = open("topic/long-reads").get()
        activity.pageToEnd()
        assertTrue(activity.pages.any { "ad-native-1" in it.second })
        assertTrue(activity.pages.none { it.first == PageType.AD })
    }

    @Test
    fun reopenedOfflineWithTheCachePreferredTheCachedItemsShow() {
        val controller = open("topic/top-stories")
        // A full open and close that fills the cache for "topic/top-stories".
        controller.pause().saveInstanceState(Bundle()).stop().destroy()
        settle()
        // The earlier section is removed from the user's opened list, so the items seen next do
        // not come from that in-memory instance.
        FlipboardManager.instance.user.openedSections.removeAll { it.sectionId == "topic/top-stories" }
        FlipboardManager.instance.sharedPreferences.edit().putBoolean("prefer_cached_sections", true).commit()
        // A null active network puts the device offline.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = open("topic/top-stories").get()
        assertEquals((1..8).map { "top-$it" }, activity.pages.flatMap { it.second })
    }

    @Test
    fun aSectionShownFromItsCacheAndThenFetchedWithFullPageAdsOffShowsEachStoryOnceAndNoFullPageAd() {
        // The first visit pages to the end so every page is cached before teardown.
        open("topic/long-reads").apply { get().pageToEnd() }.pause().saveInstanceState(Bundle()).stop().destroy()
        settle()
        FlipboardManager.instance.user.openedSections.removeAll { it.sectionId == "topic/long-reads" }
        FlipboardManager.instance.sharedPreferences.edit().putBoolean("prefer_cached_sections", true)
            .putBoolean("allow_full_page_ads", false).commit()
        val activity = open("topic/long-reads").get()
        activity.pageToEnd()
        val ids = activity.pages.flatMap { it.second }
        assertEquals((1..14).map { "mixed-$it" }, ids.filter { it!!.startsWith("mixed") })
        // Cached and freshly fetched items must not duplicate any story.
        assertEquals(ids.distinct(), ids)
        assertTrue("ad-native-1" in ids)
        assertTrue(activity.pages.none { it.first == PageType.AD })
    }

    @Test
    fun anEmptySectionShowsTheForcedCoverAndTheFooter() {
        val activity = open("topic/quiet-corner").get()
        // The cover holds the server's "empty-cover" item, and the footer holds nothing.
        assertEquals(listOf(PageType.FAVORITE_COVER to listOf("empty-cover"), PageType.FOOTER to emptyList<String>()), activity.pages)
        activity.pageTo(1)
        // Reaching the footer at index 1 reports end of feed with page number 2, the page count.
        assertEquals(2, server.usageEvents.single { it.action == UsageEvent.EventAction.end_of_feed }.data[UsageEvent.CommonEventData.page_num])
    }

    @Test
    fun aRemovedFranchiseLosesItsPagesWithAStatusMessage() {
        val activity = open("topic/long-reads").get()
        assertTrue(activity.paginator.groups.any { it.franchiseMeta?.item?.id == "franchise-1" })
        // Removing by the franchise item's id drops every group that carries franchise meta, not
        // just one page.
        activity.paginator.removeGroupsById("franchise-1")
        settle()
        assertTrue(activity.paginator.groups.none { it.franchiseMeta != null })
        assertEquals("Removed from this section", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theRateMeItemAndInsertedPagesGoRightAfterTheCurrentPage() {
        // The launch count is set to 0 before opening. With that value, a synthetic rate-me item
        // is expected near the end.
        FlipboardManager.instance.sharedPreferences.edit().putInt("rate_me_launches", 0).commit()
        val activity = open("topic/long-reads").get()
        // Moves to the second-to-last page, where the rate-me item is expected to appear.
        activity.pageTo(activity.paginator.groups.size - 2)
        // The prefix is matched exactly as the item id spells it.
        assertTrue(activity.pages.flatMap { it.second }.any { it!!.startsWith("synthethic-rate-me") })
        activity.pageTo(4)
        // The new page goes right after page 4.
        activity.paginator.createPageAfterCurrentGroup(item("inserted"))
        settle()
        // The new page is expected at index 5, or at index 6 when page 5 already holds a full-page
        // ad, so an ad placed after the current page keeps its slot.
        assertEquals(listOf("inserted"), activity.pages[if (activity.pages[5].first == PageType.AD) 6 else 5].second)
    }

    /** A section the server does not know: its pages come from the events a test posts. */
    private fun driven(vararg items: FeedItem, complete: Boolean = true, id: String = "test/driven-${items.size}"): SectionActivity {
        // The default id includes the item count, so calls in one test with different counts, such
        // as 4, 3 and 2 below, each get their own section, for example "test/driven-4".
        val activity = open(id).get()
        val bus = activity.paginator.section.eventBus
        bus.post(Section.Event.FetchStarted(false))
        items.forEach { bus.post(Section.Event.NewItem(it)) }
        // Leaving the fetch open lets a test check what the paginator does before a fetch
        // completes.
        if (complete) bus.post(Section.Event.FetchEnded(false))
        settle()
        return activity
    }

    @Test
    fun theFavoriteCoverTakesThreeItemsOrAnItemAndADiscoveryModule() {
        // Only the first three items go on the cover, and "d" is paged later.
        assertEquals(listOf("a", "b", "c"), driven(item("a"), item("b"), item("c"), item("d")).pages.first().second)
        // A discovery module ends the cover after one story, so "f" is not on it.
        assertEquals(listOf("e", "disco"), driven(item("e"), item("disco", "disco_module"), item("f")).pages.first().second)
        // No favorite cover is made while the fetch is still open.
        assertTrue(driven(item("g"), item("h"), complete = false).pages.none { it.first == PageType.FAVORITE_COVER })
    }

    @Test
    fun aGroupPostedAfterAnAdItemAlreadyOnAPageIsPagedOnce() {
        val ad = item("ad").apply { flintAd = Ad("ad-1", "native") }
        val activity = driven(item("a"), item("b"), item("c"), ad, complete = false, id = "test/ad-then-group")
        val bus = activity.paginator.section.eventBus
        // The ad item, already on a page, is posted a second time before the group arrives.
        bus.post(Section.Event.NewItem(ad))
        // The group's own id "g" is not expected on any page, only its children.
        bus.post(Section.Event.NewItem(item("g", "group").apply { items = listOf(item("g1"), item("g2")) }))
        settle()
        val ids = activity.pages.flatMap { it.second }
        // g1 and g2 each appear exactly once.
        assertEquals(listOf("g1", "g2"), ids.filter { it!!.startsWith("g") })
    }

    @Test
    fun aFullPageAdMovedOffAnUnsafePageIsPlacedWhereItWasMoved() {
        // Offline, topic/long-reads is not fetched: its pages are the posted videos (v7 unsafe), its ads the server's.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val videos = (1..10).map { item("v$it", "video") }.onEach { if (it.id == "v7") it.title = "A scandal" }
        // Using the server's known id gives the driven videos that section's ads.
        val activity = driven(*videos.toTypedArray(), id = "topic/long-reads")
        // The unsafe-placement URL is reported when the ad cannot stay next to v7.
        assertTrue("https://ads.example/unsafe/full-1" in server.trackedAdUrls)
        activity.pageTo(1)
        // Each of these pages holds one item. Indices 6 to 8 show the full-page ad placed between
        // v8 and v9.
        assertEquals(listOf("v8", "ad-full-1", "v9"), activity.pages.subList(6, 9).map { it.second.single() })
    }

    @Test
    fun restoringKeepsOnlyPagesWhoseItemsFillTheirTemplate() {
        // Two groups under the restore key: one whose template takes 2 items and has 2, and one
        // whose template takes 3 but has only 1.
        val whole = Group("test/restore", PageTemplate("pair", 2), listOf(item("x"), item("y")), PageType.REGULAR)
        val partial = Group("test/restore", PageTemplate("triple", 3), listOf(item("z")), PageType.REGULAR)
        val state = Bundle().apply { putParcelableArrayList("grouped_items", arrayListOf(whole, partial)) }
        val pages = open("test/restore", state).get().pages
        assertEquals(PageType.REGULAR to listOf("x", "y"), pages.first())
        // The partial group is dropped entirely, so "z" is on no page.
        assertTrue(pages.none { "z" in it.second })
    }
}
