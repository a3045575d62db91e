/*
 * Turns a section's stream of feed items into the ordered list of pages (Group objects) that a
 * flipping view shows, and mixes in header and footer placeholder pages, a favorite cover page and
 * native and full-page ads. restoreState subscribes to section events. observeSectionEvents reacts
 * to the fetch lifecycle and feeds new items into ungroupedItems, and paginate moves those items
 * onto pages through Grouper, sized by the view. Every assignment to groups rebuilds
 * groupedItemSet, clamps currentPage, posts notifyChanged to the main thread and may request ads.
 * Ads from AdManager wait in pendingAd, or in the manager for full-page ads, until placeInlineAd
 * or placePendingFullPageAd finds a slot. setViewSize must report a non-zero size before pages are
 * built, and destroy disposes every subscription.
 */
package flipboard.gui.section

import android.graphics.Point
import android.os.Bundle
import androidx.collection.ArrayMap
import com.google.firebase.crashlytics.FirebaseCrashlytics
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlipEventBus
import flipboard.async.MainThread
import flipboard.async.delayToMainThread
import flipboard.async.observeOnMainThread
import flipboard.async.subscribeOnIo
import flipboard.consent.ConsentHelper
import flipboard.content.ValidGroupType
import flipboard.core.R
import flipboard.gui.board.BoardAdUtil
import flipboard.gui.board.BoardUtil
import flipboard.gui.section.item.MraidAdView
import flipboard.gui.showStatusMessage
import flipboard.helpers.bindTo
import flipboard.helpers.reportNonFatal
import flipboard.helpers.shouldShowRateMe
import flipboard.helpers.withoutItemsIn
import flipboard.json.JsonSerializer
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.observers.EmptyObserver
import flipboard.service.AdItemHelper
import flipboard.service.AdManager
import flipboard.service.FeedItemUtil
import flipboard.service.FlipboardManager
import flipboard.service.PaginationTracker
import flipboard.service.Section
import flipboard.service.SectionActions
import flipboard.service.fetchMoreItems
import flipboard.service.fetchSectionItems
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.BrandSafetyChecker
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import kotlin.reflect.KProperty

/**
 * Owns the page list for one section. notifyChanged receives the new page list on the main thread.
 * showSectionCover makes addItem skip section cover items, and allowsFullPageAds turns on the
 * favorite cover page and full-page ad handling.
 */
class SectionPaginator(
    val section: Section,
    val notifyChanged: (List<Group>) -> Unit,
    private val showSectionCover: Boolean,
    val activity: FlipboardActivity,
    val allowsFullPageAds: Boolean,
    val usageTracker: UsageTracker,
    val originalNavFrom: String,
    private val isPrimary: Boolean
) {
    /**
     * Native ad waiting for a slot. onAdReceived sets it, and it is cleared when the ad is placed
     * or discarded, or when fetchAds starts a new round.
     */
    private var pendingAd: AdManager.AdHolder? = null
    /**
     * Index of the page on screen, the base for ad insertion and fetch-ahead decisions; the groups
     * setter keeps it within 0..groups.size - 1, or at 0 when there are no pages.
     */
    private var currentPage = 0
    private var eventsDisposable: Disposable? = null
    private var secondaryDisposable: Disposable? = null
    /**
     * Makes sure the preselected first item is opened only once per paginator.
     */
    private var preselected = false
    /**
     * Limits the end_of_feed usage event to one per paginator.
     */
    private var endOfFeedSent = false
    /**
     * True while the shown pages came from cache or from before a fresh fetch. While it is set,
     * paginate builds from an empty list and replaces groups wholesale, and the already-grouped
     * filters in the ungroupedItems setter and for NewItem events are skipped.
     */
    private var usingCache = false
    /**
     * Zero until setViewSize runs; pagination and the favorite cover are skipped while either side
     * is zero, and AdManager reads both through getViewSize.
     */
    private var viewWidth = 0
    private var viewHeight = 0

    // Set to null after destroy
    private var disposables: MutableList<Disposable>? = ArrayList()

    /**
     * Single shared instances that are added and removed by equality: the header page stands for
     * loading, and the footer page for the end of the feed.
     */
    private val headerGroup: Group = Grouper.createHeaderGroup()
    private val footerGroup: Group = Grouper.createFooterGroup()

    /**
     * The creator gets a callback that inserts a one-item page after the current page.
     */
    val groupCreator = GroupCreator(section, ::createPageAfterCurrentGroup)

    /**
     * Setting this to true requests ads; it also gates mainline pagination in isPaginationDone.
     */
    var entered by ObservableFlag(false)
    /**
     * True means ads must be fetched for the current pages. requestAdsIfNeeded resets it after
     * fetchAds. It is set again after a fresh fetch, a cache replacement or a restore.
     */
    private var adsNeedInit by ObservableFlag(true)

    // Drops duplicates and, unless the cache is in use, items that are already placed in a group
    private var ungroupedItems: List<FeedItem> = emptyList()
        @Synchronized set(list) {
            // distinct relies on FeedItem equality; duplicates are reported as non-fatal and
            // dropped, not thrown.
            val distinctItems = list.distinct()
            val duplicateCount = list.size - distinctItems.size
            if (duplicateCount > 0) {
                reportNonFatal(
                    IllegalStateException("Duplicate ungrouped items in paginator"),
                    "There were $duplicateCount duplicate items. Section is ${section.sectionId}"
                )
            }
            if (!usingCache) {
                // Splits the items by whether a page already holds them. Items carrying a flintAd
                // always land in the false bucket, so ad items can be placed again. Example: [A,
                // B, A] with A already on a page gives distinct [A, B] and a duplicate count of 1,
                // then {false: [B], true: [A]}, so the field becomes [B].
                val itemsByAlreadyGrouped = distinctItems.groupByTo(ArrayMap<Boolean, MutableList<FeedItem>>()) { item ->
                    item.flintAd == null && groupedItemSet.contains(item)
                }
                val notGroupedItems: List<FeedItem> = itemsByAlreadyGrouped[false] ?: emptyList()
                val alreadyGroupedItems: List<FeedItem> = itemsByAlreadyGrouped[true] ?: emptyList()
                if (alreadyGroupedItems.isNotEmpty()) {
                    for (item in alreadyGroupedItems) {
                        val crashlytics = FirebaseCrashlytics.getInstance()
                        crashlytics.log("Duplicate item: ${JsonSerializer.toJson(item)}")
                        val flintAd = item.flintAd
                        if (flintAd != null) {
                            crashlytics.log("Ad for dupe: $flintAd")
                        }
                    }
                    reportNonFatal(
                        IllegalStateException("Ungrouped items in paginator that were already grouped"),
                        "There were ${alreadyGroupedItems.size} duplicate items. Section is ${section.sectionId}"
                    )
                }
                // The early return keeps the cache-mode assignment below from overwriting the
                // filtered list.
                field = notGroupedItems
                return
            }
            field = distinctItems
        }

    /**
     * Flat set of every item on the current pages, rebuilt on each groups assignment and used for
     * the duplicate checks.
     */
    private var groupedItemSet: Set<FeedItem> = emptySet()

    var groups: List<Group> = emptyList()
        @Synchronized set(value) {
            // groupedItemSet is rebuilt before anything else, so code reached from this setter
            // sees the new pages.
            groupedItemSet = value.flatMap { it.items }.toSet()
            field = value
            // Clamp example: with 5 pages and currentPage 7 it becomes 4; with no pages,
            // coerceAtMost(-1) then coerceAtLeast(0) gives 0.
            currentPage = currentPage.coerceAtMost(value.size - 1).coerceAtLeast(0)
            FlipboardManager.instance.runOnMain {
                // The posted runnable reads groups when it runs, so a later assignment may be what
                // gets delivered.
                notifyChanged(groups)
            }
            // Each page change may satisfy the ad-fetch conditions, such as the first regular page
            // appearing.
            requestAdsIfNeeded()
        }

    /**
     * The manager reads the view size through a lambda, so it always gets the latest setViewSize
     * values, and it hands back each received ad to onAdReceived.
     */
    val adManager: AdManager = AdManager.createForSection(section.sectionId, { getViewSize() }) { adHolder ->
        onAdReceived(adHolder)
    }

    private fun getViewSize(): Point {
        return Point(viewWidth, viewHeight)
    }

    /**
     * Adds an item that arrived while the section was fetching.
     */
    @Synchronized
    private fun addItem(item: FeedItem) {
        // Section cover items are skipped only when the cover is shown separately. An inline ad is
        // tried before paginate so it is placed against the existing pages, and then a pending
        // full-page ad is tried.
        if (FeedItemUtil.isEligible(item) && !(showSectionCover && item.isSectionCover)) {
            ungroupedItems = ungroupedItems + item
            placeInlineAd()
            paginate()
            placePendingFullPageAd()
        }
    }

    /**
     * Full-page ads are not stored here; placePendingFullPageAd later asks AdManager for them.
     */
    @Synchronized
    private fun onAdReceived(adHolder: AdManager.AdHolder) {
        paginatorLog.debug { "Got ad: ${adHolder.ad}" }
        FlipboardManager.instance.runOnMain {
            // The main-thread runnable runs outside the method's own lock, so it takes the lock
            // again.
            synchronized(this) {
                if (!adHolder.ad.isNative) {
                    paginatorLog.debug { "It's full page!" }
                    AdManager.log.info { "full page ad received with offset ${adHolder.ad.min_pages_before_shown}" }
                    placePendingFullPageAd()
                } else {
                    paginatorLog.debug { "It's native!" }
                    val user = FlipboardManager.instance.user
                    // A native ad whose item the user hid is dropped without being placed.
                    if (!user.isItemHidden(adHolder.ad.item, false)) {
                        // The new holder overwrites pendingAd below, so an unplaced earlier ad is
                        // reported and then replaced.
                        if (pendingAd != null) {
                            reportNonFatal(
                                IllegalStateException("Trying to place a new ad when we still had an ad to place"),
                                "Existing ad is:\n ${JsonSerializer.toJson(pendingAd)}\n\nNew ad is:\n" +
                                    "${JsonSerializer.toJson(adHolder.ad)}\n\nSame: ${pendingAd === adHolder}"
                            )
                        }
                        val adItem = adHolder.ad.item
                        // MRAID ads get a view attached to the holder at once, but they become
                        // pendingAd only once that view has loaded.
                        if (adItem != null && adItem.isMraidAd) {
                            val mraidAdView = MraidAdView(activity)
                            mraidAdView.setOnMraidViewLoaded {
                                pendingAd = adHolder
                                placeInlineAd()
                            }
                            mraidAdView.load(null, section, adHolder.ad.item)
                            adHolder.view = mraidAdView
                        } else {
                            pendingAd = adHolder
                            placeInlineAd()
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the events with side effects attached in doOnNext. Each call has its own
     * fetchStarted flag, so the cached stream and the live stream track fetch starts separately.
     */
    private fun observeSectionEvents(events: Observable<Section.Event>): Observable<Section.Event> {
        // Whether a fetch start was seen by this subscription
        var fetchStarted = false

        return events.doOnNext { event ->
            paginatorLog.debug { "Got event of type ${event.javaClass.simpleName} for ${section.title}" }
            if (event is Section.Event.LoadMore) {
                // LoadMore only makes sure the loading header is visible.
                addHeaderGroupIfMissing()
            } else if (event is Section.Event.FetchStarted) {
                fetchStarted = true
                // A non-cached fetch start drops the footer and records in usingCache whether old
                // regular or favorite cover pages are still on screen, so the next paginate
                // replaces them in one step. It also clears the pending items and asks for ads
                // again.
                if (!event.isCached) {
                    synchronized(this) {
                        groups = groups - footerGroup
                        usingCache = hasRegularGroup() || isFirstPageFavoriteCover()
                        groupCreator.clear()
                        ungroupedItems = emptyList()
                        addHeaderGroupIfMissing()
                        adsNeedInit = true
                    }
                } else {
                    addHeaderGroupIfMissing()
                }
            } else if (event !is Section.Event.Progress) {
                if (event is Section.Event.NewItem) {
                    var alreadyGrouped = false
                    // When not in cache mode, an item is treated as a duplicate if a page already
                    // holds an item with the same source URL.
                    if (!usingCache) {
                        if (groupedItemSet.any { it.hasSameSourceUrl(event.item) }) {
                            alreadyGrouped = true
                        }
                    }
                    // Items that arrive before this subscription saw FetchStarted are ignored
                    // here; the FetchEnded branch picks them up from section.items.
                    if (fetchStarted) {
                        if (!section.isItemMuted(event.item) && !alreadyGrouped) {
                            addItem(event.item)
                        }
                    }
                } else if (event is Section.Event.FetchFailed) {
                    // After a failure the old pages stay, and later pagination appends to them
                    // instead of replacing them.
                    usingCache = false
                } else if (event is Section.Event.FetchEnded) {
                    // If the start was missed, pages are rebuilt from section.items. For a live
                    // fetch the list is first reset to the header alone.
                    if (!fetchStarted) {
                        if (!event.isCached) {
                            groups = listOf(headerGroup)
                            adsNeedInit = true
                        }
                        ungroupedItems = section.items
                        paginatorLog.debug { "Paginating at the end, because we missed the fetch_started" }
                        paginate()
                    }
                    if (allowsFullPageAds && !isFirstPageFavoriteCover() && !usingCache) {
                        // force builds a cover even from fewer than three items, as long as some
                        // items are pending.
                        refreshFavoriteCover(ungroupedItems.isNotEmpty())
                    }
                    if (section.isComplete) {
                        // A minimum of 1 lets mainline sections place even their last few items.
                        paginate(1)
                        if (groups.contains(headerGroup)) {
                            groups = groups - headerGroup
                        }
                    } else {
                        fetchMoreIfNeeded(currentPage)
                    }
                    PaginationTracker.onPaginated(currentPage, groups)
                    val firstItem = section.items.firstOrNull()
                    val validItem = firstItem?.toValidItem()
                    // The first item opens on the main thread without a transition animation. When
                    // it is the only item of a complete section, the section screen is closed so
                    // the user lands straight on the item.
                    if (validItem != null && firstItem?.preselected == true && !preselected) {
                        preselected = true
                        MainThread.post {
                            openValidItem(
                                validItem,
                                section,
                                activity = activity,
                                isPreselected = true,
                                extras = null,
                                navFrom = originalNavFrom,
                                isPrimary = isPrimary
                            )
                            activity.overridePendingTransition(0, 0)
                            if (section.items.size == 1 && section.isComplete) {
                                activity.finish()
                            }
                        }
                    }
                } else if (event is Section.Event.Action) {
                    // Section actions are handled on the main thread with the activity.
                    MainThread.post {
                        SectionActions.onSectionEvent(
                            activity,
                            section.remoteId,
                            section.sectionId,
                            event.payload,
                            allowsFullPageAds
                        )
                    }
                }
            }
        }
    }

    @Synchronized
    private fun paginate(minUngroupedItems: Int = if (FlipboardManager.instance.isLargeScreen) 5 else 3) {
        // Numbered sections wait until there are enough items to fill the numbered template,
        // unless the section is complete.
        if (!section.isComplete && section.meta.numbered && ungroupedItems.size < Grouper.numberedPageTemplate().numberOfItems) {
            return
        }

        // Working copy of the pages; in cache mode pagination starts from scratch.
        var list = if (usingCache) emptyList() else groups

        fun isPaginationDone(): Boolean {
            // Stops when nothing unplaced remains, or, for mainline sections, when too few items
            // are pending, the paginator is not entered, or too many pages lie ahead. Example:
            // columns 2 and rows 3 give pageCapacity 6, so at page 4 with 11 pages, 11 - 4 = 7 > 6
            // stops.
            val maxPagesAhead = pageCapacity.coerceAtLeast(3)
            return ungroupedItemList.isEmpty()
                || section.isMainline && hasRegularGroup() && (ungroupedItems.size < minUngroupedItems || !entered)
                || section.isMainline && list.size - currentPage > maxPagesAhead
        }

        // Until the favorite cover leads the list, this call only tries to add that cover and
        // builds no content pages. If no cover can be built yet, nothing is added and the loop is
        // never reached.
        if (allowsFullPageAds && !isFavoriteCoverFirst(list)) {
            if (viewWidth > 0 && viewHeight > 0) {
                val favoriteGroup = createFavoriteGroup(false)
                if (favoriteGroup != null) {
                    list = list.toMutableList().apply { add(0, favoriteGroup) }
                }
            }
        } else {
            while (!isPaginationDone() && viewWidth > 0 && viewHeight > 0) {
                // ungroupedItemList is used, not ungroupedItems, so items already on a page are
                // never chosen.
                val nextItem = ungroupedItemList.first()
                val flintAd = nextItem.flintAd
                val companionAds = flintAd?.companion_ads?.firstOrNull()
                var companionGroup: Group? = null
                // A companion ad shown outside the carousel gets its own ad page. With index -2 it
                // is appended before the item's page, and otherwise after it.
                if (companionAds?.companion_ad != null && companionAds.isOutsideCarousel) {
                    companionGroup = Grouper.createAdGroup(
                        section,
                        AdManager.AdHolder(companionAds.companion_ad, flintAd.getBestAssetToDisplay(viewWidth, viewHeight, false))
                    )
                    if (companionAds.index == -2) {
                        list = list + companionGroup
                        companionGroup = null
                    }
                }
                val dfpCompanionAd = flintAd?.dfp_companion_ad
                // A DFP companion replaces any flint companion page built above.
                if (dfpCompanionAd != null) {
                    companionGroup = Grouper.createCompanionAdGroup(section, dfpCompanionAd.ad.item)
                }
                if (nextItem.isGroup) {
                    // Group items become one or more pages through createGroupsForItem, unless
                    // they are rendered as a single item. Either way the header goes once content
                    // exists.
                    list = if (!nextItem.isStoryBoard && !nextItem.isDiscoMod && !ValidGroupType.isRenderedAsSingleItem(nextItem.groupType)) {
                        (list + Grouper.createGroupsForItem(
                            section,
                            nextItem,
                            list.filter { it.pageType == Group.PageType.REGULAR },
                            viewWidth,
                            viewHeight
                        )) - headerGroup
                    } else {
                        (list + Group(section, Grouper.singleItemTemplate(), nextItem, Group.PageType.REGULAR)) - headerGroup
                    }
                    ungroupedItems = ungroupedItems - nextItem
                } else {
                    // Other items are packed into one page by Grouper.createGroup from the front
                    // of the pending list.
                    val contentGroups = list.filter { !(it == headerGroup || it == footerGroup) }
                    val isFirstPage = contentGroups.isEmpty()
                    val largeHeader = section.isLargeHeaderShown && isFirstPage
                    val smallHeader = section.isSmallHeaderShown && isFirstPage
                    // The first page leaves room for the section header
                    val availableHeight = if (largeHeader) {
                        viewHeight - FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.large_header_height)
                    } else if (!smallHeader) {
                        viewHeight
                    } else {
                        viewHeight - FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.small_header_height)
                    }
                    val (newGroup, usedItems) = Grouper.createGroup(
                        section,
                        ungroupedItemList,
                        list.filter { it.pageType == Group.PageType.REGULAR },
                        ArrayList(),
                        viewWidth,
                        availableHeight,
                        false
                    )
                    if (newGroup != null) {
                        list = (list + newGroup) - headerGroup
                    }
                    ungroupedItems = ungroupedItems - usedItems
                }
                if (companionGroup != null) {
                    list = list + companionGroup
                }
            }
        }

        // Move the footer to the end once the feed has nothing more to show
        if (section.isComplete && (section.isEndOfFeed || section.items.filter { !it.isSectionCover }.isEmpty())) {
            if (list.lastOrNull() != footerGroup) {
                // When full-page ads are off and the section has cover items, the footer waits
                // until a regular page exists. A section holding only a cover therefore shows no
                // footer.
                val hasSectionCover = !allowsFullPageAds && section.items.any { it.isSectionCover }
                val hasRegularPage = hasSectionCover && list.any { it.pageType == Group.PageType.REGULAR }
                if (!hasSectionCover || hasRegularPage) {
                    list = (list - footerGroup) + footerGroup
                }
            }
        }

        // Cached pages stay on screen until the rebuilt list has something in it.
        if (usingCache) {
            if (list.isNotEmpty()) {
                groups = list
                usingCache = false
                // The old pages' ads went with them, so ads are asked for again
                adsNeedInit = true
            }
        } else if (groups !== list) {
            groups = list
        }
    }

    /**
     * Inserts at the ad's target page; placePendingFullPageAd only calls this after checking page
     * <= groups.size, which add requires.
     */
    @Synchronized
    private fun addFullPageAdGroup(adHolder: AdManager.AdHolder) {
        paginatorLog.debug { "Adding the group on ${adHolder.ad.page}, current page is $currentPage" }
        val group = Grouper.createAdGroup(section, adHolder)
        val list = groups.toMutableList()
        list.add(adHolder.ad.page, group)
        groups = list
    }

    private fun isFavoriteCoverFirst(list: List<Group>): Boolean {
        return list.firstOrNull()?.pageType == Group.PageType.FAVORITE_COVER
    }

    /**
     * In cache mode the old pages are about to be replaced, so their items are not filtered out.
     */
    private val ungroupedItemList: List<FeedItem>
        get() = if (usingCache) ungroupedItems else ungroupedItems.asSequence().withoutItemsIn(groups).toList()

    /**
     * Pages allowed ahead of the current page: columns plus rows plus one.
     */
    private val pageCapacity get() = BoardUtil.columns() + BoardUtil.rows() + 1

    fun isFirstPageFavoriteCover() = isFavoriteCoverFirst(groups)

    fun hasRegularGroup() = groups.any { it.pageType == Group.PageType.REGULAR }

    /**
     * Returns true only when the header was added by this call.
     */
    fun addHeaderGroupIfMissing(): Boolean {
        return if (!groups.contains(headerGroup)) {
            groups = groups + headerGroup
            true
        } else {
            false
        }
    }

    /**
     * Finds the ad on the landed page in this order: the page's own ad holder, the first item
     * carrying a flint ad, then the franchise item's flint ad.
     */
    fun onPageLanded(page: Int) {
        paginatorLog.debug { "Landed on page $page" }
        val group = groups.getOrNull(page)
        if (group != null) {
            var ad: Ad? = group.ad?.ad
            if (ad == null) {
                ad = group.items.firstOrNull { it.flintAd != null }?.flintAd
                if (ad == null) {
                    ad = group.franchiseMeta?.item?.flintAd
                }
            }
            paginatorLog.debug { "Ad here: ${ad?.ad_id}" }
            adManager.onPageChanged(page, ad, activity, groups) { seenAd ->
                usageTracker.onAdSeen(seenAd)
                // Full-page ads are measured at their own page, native ads at the landed page.
                // Example: a native ad seen on page 9 with lastAdIndex 4 and
                // min_items_before_shown 3 gives 4 content pages since the last ad, and a drift of
                // 1.
                val placementIndex = if (!seenAd.isNative) seenAd.page else page
                val contentPagesSinceLastAd = placementIndex - adManager.lastAdIndex - 1
                val drift = contentPagesSinceLastAd - seenAd.min_items_before_shown
                UsageHelper.trackAdPlacement(section, placementIndex, seenAd.position - 1, drift, seenAd)
                seenAd.placementIndex = placementIndex
                seenAd.adDrift = drift
                seenAd.sectionId = section.sectionId
                AdManager.log.debug {
                    "Ad placement usage event: Ad ${seenAd.position - 1} (${seenAd.ad_type} - ${seenAd.item?.type}) at index $placementIndex" +
                        ", contentPagesSinceLastAd: $contentPagesSinceLastAd,  minPagesBeforeShown: ${seenAd.min_items_before_shown}, drift: $drift"
                }
            }
        }
        // Landing can open room for a pending full-page ad and for more pages.
        placePendingFullPageAd()
        paginate()
        // Sent once, only on the last page, with nothing pending, and never for mainline sections.
        if (!endOfFeedSent && page == groups.size - 1 && ungroupedItems.isEmpty() && !section.isMainline) {
            val event = UsageHelper.createEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.end_of_feed, section)
            event.set(UsageEvent.CommonEventData.page_num, groups.size)
            if (section.feedType == "board" && section.meta.rootTopic != null) {
                event.set(UsageEvent.CommonEventData.section_id, section.meta.rootTopic)
            }
            // Records whether the section can load more, the number of the user's visible sections
            // and the section's item count.
            event.set(UsageEvent.CommonEventData.method, if (section.shouldLoadMore()) "tap_to_reload" else "never_load_more")
            event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.user.sections.count { !it.isHidden })
            event.set(UsageEvent.CommonEventData.tap_count, section.items.size)
            event.submit()
            endOfFeedSent = true
        }
    }

    /**
     * Restores only pages whose item count still matches their template. Saved ids that no longer
     * resolve are dropped. Without a bundle the list starts with only the header.
     */
    @Synchronized
    fun restoreState(bundle: Bundle?) {
        val savedGroups = bundle?.getParcelableArrayList<Group>("grouped_items")
        if (bundle != null && savedGroups != null) {
            section.prepareRestore()
            groups = savedGroups.filter { it.items.size == it.template.numberOfItems }
            bundle.getStringArrayList("ungrouped_item_ids")?.let { ids ->
                ungroupedItems = ids.mapNotNull { id -> section.findItemById(id) }
            }
        } else {
            groups = listOf(headerGroup)
        }

        adsNeedInit = true

        var observable = section.eventBus.events()
        val isFreshStart = bundle == null && !section.isFetching
        val isOffline = !FlipboardManager.instance.networkManager.isConnected()
        // The cache is used when the section prefers it, or on a fresh start while offline. A
        // network fetch is started only when there is no saved state.
        if (!(isFreshStart && isOffline) && !section.isCachePreferred) {
            if (bundle == null) {
                fetchSectionItems(section, allowsFullPageAds, false)
            }
            paginatorLog.debug { "Not using cached items" }
        } else {
            paginatorLog.debug { "Trying to use cached items" }
            section.allowsFullPageAds = allowsFullPageAds
            // Cached events run through their own observeSectionEvents before the live stream
            // starts; their elements are discarded and only their side effects remain.
            observable = observable.startWith(
                observeSectionEvents(section.loadCachedEvents()).ignoreElements().toObservable<Section.Event>()
            )
        }
        eventsDisposable = observeSectionEvents(observable).bindTo(activity).subscribe()
        // When consent arrives and the ad manager was waiting for it, the ad request that was put
        // off is retried.
        disposables?.add(
            ConsentHelper.consentReadyBus.events().bindTo(activity).observeOnMainThread()
                .doOnNext {
                    if (adManager.pendingConsent) {
                        AdManager.log.debug { "[${section.title}] consent ready is called, fetch an Ad" }
                        requestAdsIfNeeded()
                        adManager.pendingConsent = false
                    }
                }
                .doOnError { throwable -> reportNonFatal(throwable, null) }
                .subscribe()
        )
    }

    /**
     * Releases the web views held by ad items on every page before dropping the subscriptions.
     */
    fun destroy() {
        paginatorLog.debug { "Destroying paginator $this" }
        adManager.destroy()
        for (group in groups) {
            group.items.filter { it.isAdWithWebView }.forEach { item ->
                item.adHolder?.let { BoardAdUtil.releaseWebView(it) }
            }
        }
        eventsDisposable?.dispose()
        eventsDisposable = null
        disposables?.forEach { it.dispose() }
        // With the list set to null, later additions through disposables?.add are ignored.
        disposables = null
        secondaryDisposable?.dispose()
        secondaryDisposable = null
    }

    /**
     * Removes web view ads from a page the user has already flipped past.
     */
    @Synchronized
    fun onGroupFlippedAwayFrom(group: Group) {
        val index = groups.indexOf(group)
        // Only pages before the current one, other than the last ad page, are touched. Example: at
        // current page 5, page 3 qualifies and page 5 does not.
        if (index in 0..currentPage - 1 && index != adManager.lastAdIndex) {
            if (group.items.any { it.isAdWithWebView }) {
                FlipboardManager.instance.crashInfo.breadcrumbs
                    .add("Removing ad after flipping away. Group has ${group.items.size} items")
                // A page with several items is rebuilt around the remaining items, using the first
                // page template with that item count; with no such template the whole page is
                // removed.
                if (group.items.size != 1) {
                    val remainingItems = group.items.filter { !it.isAdWithWebView }
                    val template = FlipboardManager.instance.pageTemplates.firstOrNull { it.numberOfItems == remainingItems.size }
                    if (template == null) {
                        reportNonFatal(IllegalStateException("Couldn't find template for group with ${remainingItems.size} items"))
                        groups = groups - group
                    } else {
                        groups = groups.map {
                            if (it === group) {
                                Group(section, template, remainingItems, group.pagebox, true, viewWidth, viewHeight, false)
                            } else {
                                it
                            }
                        }
                    }
                } else {
                    groups = groups - group
                }
                // Web views are released after the page leaves the list.
                group.items.filter { it.isAdWithWebView }.forEach { item ->
                    item.adHolder?.let { BoardAdUtil.releaseWebView(it) }
                }
            }
        }
    }

    /**
     * Removes the pages that belong to the franchise with the given item id.
     */
    @Synchronized
    fun removeGroupsById(id: String) {
        // Pages without franchise meta compare id against null, so they are kept.
        groups = groups.filter { group ->
            id != group.franchiseMeta?.item?.id
        }

        // Repaginates so the freed space is filled.
        paginate()
        showStatusMessage(activity, activity.getString(R.string.error_removed))
    }

    fun saveState(): Bundle {
        // Items are saved in the background, while the bundle is built at once.
        FlipboardManager.instance.runInBackground {
            section.saveItems()
        }
        val bundle = Bundle()
        // Only regular and favorite cover pages are saved; header, footer and ad pages are rebuilt
        // or fetched again.
        bundle.putParcelableArrayList(
            "grouped_items",
            ArrayList(groups.filter { it.pageType == Group.PageType.REGULAR || it.pageType == Group.PageType.FAVORITE_COVER })
        )
        // Pending items are saved as ids, which restoreState resolves through
        // section.findItemById.
        bundle.putStringArrayList("ungrouped_item_ids", ArrayList(ungroupedItems.map { it.id }))
        return bundle
    }

    fun setCurrentPage(page: Int) {
        currentPage = page
        fetchMoreIfNeeded(page)
        placeInlineAd()
        // The synthetic rate-me item goes to the front of the pending list so it lands on the next
        // page built. The launch count and time are stored in the preferences.
        if (page > 0 && shouldShowRateMe()) {
            val rateMeItem = FeedItem()
            rateMeItem.type = "synthetic-rate-me"
            rateMeItem.id = "synthethic-rate-me-${System.currentTimeMillis()}"
            synchronized(this) {
                ungroupedItems = listOf(rateMeItem) + ungroupedItems
            }
            FlipboardManager.instance.sharedPreferences.edit()
                .putInt("rate_launch", FlipboardManager.instance.launchCount)
                .putLong("rate_time", System.currentTimeMillis())
                .apply()
        }
        // Example: with 10 pages, landing on page 8 leaves 2, which triggers pagination.
        if (groups.size - currentPage <= 2) {
            paginate()
        }
    }

    fun setViewSize(width: Int, height: Int) {
        // Only a real size change repaginates, and pagination is posted to the main thread through
        // an empty observable's completion; paged sections use a minimum of 1.
        if (viewWidth != width || viewHeight != height) {
            viewWidth = width
            viewHeight = height
            Observable.empty<Any>().delayToMainThread().doOnComplete {
                if (section.isPaged) {
                    paginate(1)
                } else {
                    paginate()
                }
            }.subscribe()
        }
    }

    /**
     * Swaps the footer in at the end of the feed, otherwise fetches more items when few pages are left.
     */
    @Synchronized
    private fun fetchMoreIfNeeded(page: Int) {
        // Example: a pageCapacity of 3 is raised to 5, so fetching starts once fewer than 5 pages
        // remain from the given page.
        val maxPagesAhead = pageCapacity.coerceAtLeast(5)
        // At the end of the feed the loading header is swapped for the footer.
        if (section.isEndOfFeed) {
            if (groups.contains(headerGroup)) {
                groups = groups - headerGroup
            }
            if (!groups.contains(footerGroup)) {
                groups = groups + footerGroup
            }
        } else if (ungroupedItems.size < 10 && groups.size - page < maxPagesAhead && section.isFetchAllowed && !section.isComplete) {
            paginatorLog.debug { "Fetching more" }
            fetchMoreItems(section, false)
            // The header is shown only if the fetch actually started.
            if (section.isFetching) {
                addHeaderGroupIfMissing()
            }
        }
    }

    private fun requestAdsIfNeeded() {
        // With brand safety on, ads wait until items are pending.
        val hasContentForAds = !(BoardUtil.isBrandSafetyEnabled() && ungroupedItems.isEmpty())
        if (entered && adsNeedInit && hasRegularGroup() && hasContentForAds) {
            // While consent is pending, only a flag is set; the consent subscription in
            // restoreState retries.
            if (ConsentHelper.isConsentPending()) {
                AdManager.log.debug { "[${section.title}] Waiting for consent status to fetch ads" }
                adManager.pendingConsent = true
            } else {
                adManager.fetchAds(groups)
                // A new fetch round drops any native ad still waiting.
                pendingAd = null
                adsNeedInit = false
            }
        }
    }

    @Synchronized
    private fun placeInlineAd() {
        // Nothing happens without a waiting ad; the ad stays pending when there are too few pages
        // and is retried on later calls.
        val adHolder = pendingAd ?: return
        val ad = adHolder.ad ?: return
        val contentItem = ad.item?.refersTo ?: ad.item
        // Example: currentPage 2, firstAdIndex 3, lastAdIndex 6 and min_items_before_shown 4 give
        // max(2, 3) + 1 = 4, then max(4, 6 + 4 + 1) = 11.
        var insertIndex = (currentPage.coerceAtLeast(adManager.firstAdIndex) + 1)
            .coerceAtLeast(adManager.lastAdIndex + ad.min_items_before_shown + 1)
        AdManager.log.debug {
            "[AD-PLACING] Trying to place ad at ${ad.min_items_before_shown} items away from last ad. (currentPage=$currentPage" +
                ", lastAdIndex=${adManager.lastAdIndex}, insertIndex = $insertIndex, grouped pages count = ${groups.size}" +
                ", ungrouped items count = ${ungroupedItems.size})"
        }
        if (insertIndex < groups.size) {
            val isBrandSafetyAd = BoardAdUtil.isBrandSafetyAd(ad)
            AdManager.log.debug { "(Is Brand Safety ad? $isBrandSafetyAd)" }
            var isSingleItemPage = false
            if (BoardUtil.isBrandSafetyEnabled() && isBrandSafetyAd) {
                // A brand safety ad must sit at or before the last page marked safe and within
                // columns() pages of it. Example: lastSafeIndex 12 with 3 columns gives 10, so an
                // insertIndex of 8 moves to 10; with no safe page the ad is discarded.
                val lastSafeIndex = groups.indexOfLast { it.isBrandSafetyOk }
                val firstIndexInRange = lastSafeIndex - BoardUtil.columns() + 1
                if (lastSafeIndex == -1 || insertIndex > lastSafeIndex) {
                    AdManager.log.debug {
                        "> Drop Brand Safety ad(${ad.ad_type} - ${contentItem?.type}), it wants to be inserted at index $insertIndex" +
                            " but lastAdInsertionIndex is $lastSafeIndex"
                    }
                    pendingAd = null
                    adManager.discardAd(adHolder, currentPage, groups)
                    return
                }
                if (insertIndex < firstIndexInRange) {
                    AdManager.log.debug {
                        "> Brand Safety Ad insertion range position has changed, found first position in ad insertion range at $firstIndexInRange"
                    }
                    insertIndex = firstIndexInRange
                }
            }
            // Regular native ads go through here; MRAID full-bleed ads, DFP custom templates and
            // storyboard sections take the single-page path below.
            if (!ad.item.isMraidFullBleed && (contentItem == null || !contentItem.isDfpCustomTemplateAd && !contentItem.isStoryboardSection)) {
                val group = groups[insertIndex]
                val hasFollowDiscovery = group.items.firstOrNull { it.type == "follow_discovery" } != null
                // A single-item page qualifies for merging only if its item is not a group and it
                // has no franchise meta.
                if (group.items.size <= 1) {
                    if (group.items.firstOrNull { it.isGroup } == null && group.franchiseMeta == null) {
                        isSingleItemPage = true
                    }
                }
                val adGroups: List<Group>
                // The ad first tries to share the page. When the merged page holds more than one
                // item it replaces the original page; otherwise the ad gets its own page, inserted
                // before that page.
                if (!ad.item.isGroup && isSingleItemPage && !hasFollowDiscovery) {
                    // Try to share the page with its single item
                    val (mergedGroup, _) = Grouper.createGroup(
                        section,
                        group.items + listOf(ad.item),
                        emptyList(),
                        ArrayList(),
                        viewWidth,
                        viewHeight,
                        false
                    )
                    if (mergedGroup != null && mergedGroup.items.size > 1) {
                        val list = groups.toMutableList()
                        list.removeAt(insertIndex)
                        groups = list
                        adGroups = listOf(mergedGroup)
                    } else {
                        adGroups = listOf(Group(section, Grouper.singleItemTemplate(), ad.item, Group.PageType.REGULAR))
                    }
                } else if (ad.item.isGroup) {
                    // Group ads expand into their own pages, with a DFP companion page after them.
                    var groupsForAd = Grouper.createGroupsForItem(section, ad.item, emptyList(), viewWidth, viewHeight)
                    val dfpCompanionAd = ad.dfp_companion_ad
                    if (dfpCompanionAd != null) {
                        groupsForAd = groupsForAd + Grouper.createCompanionAdGroup(section, dfpCompanionAd.ad.item)
                    }
                    adGroups = groupsForAd
                } else {
                    adGroups = listOf(Group(section, Grouper.singleItemTemplate(), ad.item, Group.PageType.REGULAR))
                }
                val list = groups.toMutableList()
                list.addAll(insertIndex, adGroups)
                groups = list
                pendingAd = null
                AdManager.log.debug { "native ad/promoted collection is placed at page index $insertIndex " }
                return
            }
            // This path always gives the ad its own page, with any DFP companion directly after
            // it.
            AdItemHelper.onAdInserted(section, contentItem)
            val group = Group(section, Grouper.singleItemTemplate(), ad.item, Group.PageType.REGULAR)
            val list = groups.toMutableList()
            list.add(insertIndex, group)
            groups = list
            pendingAd = null
            val dfpCompanionAd = ad.dfp_companion_ad
            if (dfpCompanionAd != null) {
                val companionGroup = Grouper.createCompanionAdGroup(section, dfpCompanionAd.ad.item)
                val listWithCompanion = groups.toMutableList()
                listWithCompanion.add(insertIndex + 1, companionGroup)
                groups = listWithCompanion
            }
            AdManager.log.debug { "FSA banner ad/direct native ad is placed at page index $insertIndex" }
        } else {
            AdManager.log.debug { "Couldn't insert because there weren't enough non-ads yet :(" }
        }
    }

    /**
     * Places the next full page ad once the neighbouring pages pass the brand safety check.
     */
    @Synchronized
    private fun placePendingFullPageAd() {
        // AdManager decides whether a full-page ad is waiting; the page must also lie inside the
        // list.
        if (!adManager.hasPendingFullPageAd()) {
            return
        }
        val page = currentPage
        if (page >= 0 && page < groups.size) {
            AdManager.log.debug { "[AD-PLACING] Placing full page ad" }
            val nextAd = adManager.getNextFullPageAd(currentPage, groups)
            val asset = nextAd?.asset
            // The ad needs an asset, and its target page must not be beyond the end of the list.
            if (nextAd != null && asset != null && nextAd.ad.page <= groups.size) {
                if (nextAd.brandSafetyKeys != null) {
                    val itemsBefore = groups.getOrNull(nextAd.ad.page - 1)?.items
                    val itemsAfter = groups.getOrNull(nextAd.ad.page)?.items
                    // The pages on both sides of the target are checked in parallel on the IO
                    // thread. A failure after the target moves the ad 2 pages later, and a failure
                    // before it moves the ad 1 page later, so both together move it 3.
                    val groupCompletables = listOfNotNull(
                        itemsAfter?.let {
                            BrandSafetyChecker.check(it, nextAd.ad, nextAd.brandSafetyKeys)
                                .doOnError { nextAd.ad.page = nextAd.ad.page + 2 }
                        },
                        itemsBefore?.let {
                            BrandSafetyChecker.check(it, nextAd.ad, nextAd.brandSafetyKeys)
                                .doOnError { nextAd.ad.page = nextAd.ad.page + 1 }
                        }
                    )
                    Completable.merge(groupCompletables).toObservable<Unit>()
                        .subscribeOnIo()
                        .doOnComplete {
                            // On success the ad is marked placed and inserted; on a failure the
                            // unsafe-position metric is submitted instead.
                            adManager.onFullPageAdPlaced(nextAd)
                            addFullPageAdGroup(nextAd)
                        }
                        .doOnError {
                            nextAd.ad.metricValues?.ad_unsafe_position?.let { unsafePosition ->
                                AdManager.submitMetric(unsafePosition, nextAd.ad, false, false)
                            }
                        }
                        .takeUntil(FlipEventBus.events().filter { it.type == FlipEventBus.EventType.FLIP_STARTED })
                        .doFinally { adManager.setFullPageAdPending(false) }
                        .subscribe(EmptyObserver<Unit>())
                } else {
                    addFullPageAdGroup(nextAd)
                }
            } else {
                AdManager.log.debug { "Ad was invalid :(" }
            }
            return
        }
        AdManager.log.debug { "Index $currentPage is outside 0..${groups.size - 1}" }
    }

    /**
     * Overwrites index 0 with a freshly built cover when one can be made.
     */
    @Synchronized
    private fun refreshFavoriteCover(force: Boolean) {
        val group = createFavoriteGroup(force)
        if (group != null) {
            val list = groups.toMutableList()
            list[0] = group
            groups = list
        }
    }

    /**
     * Builds the favorite cover page from the first eligible items, expanding group items into their children.
     */
    @Synchronized
    private fun createFavoriteGroup(force: Boolean): Group? {
        // Group items other than storyboards and disco modules are expanded into their children,
        // which get a reference to their parent group.
        val expandedGroupItems = ArrayList<FeedItem>()
        val candidates = ungroupedItems.asSequence()
            .flatMap { item ->
                if (item.isGroup && !item.isStoryBoard && !item.isDiscoMod) {
                    expandedGroupItems.add(item)
                    item.items?.forEach { child -> child.parentGroup = item }
                    item.items?.asSequence() ?: emptySequence()
                } else {
                    sequenceOf(item)
                }
            }
            .filter { isEligibleForPagination(section, it) }
            .toList()

        // A disco module among the first three candidates is paired with the first non-disco item.
        // Otherwise the first three items are used, or just the first one if there are fewer than
        // three.
        val discoMod = candidates.take(3).firstOrNull { it.isDiscoMod }
        val firstNonDiscoMod = candidates.firstOrNull { !it.isDiscoMod }
        val (coverItems, isDiscoCover) = if (discoMod != null && firstNonDiscoMod != null) {
            Pair(listOf(firstNonDiscoMod, discoMod), true)
        } else {
            val firstThree = candidates.take(3)
            Pair(if (firstThree.size < 3) firstThree.take(1) else firstThree, false)
        }
        // Example: two candidates with force false give null; with force true the first one
        // becomes a single-item cover.
        if (coverItems.size < 3 && !isDiscoCover && !force) {
            return null
        }

        val group: Group
        // With force and no candidates, the cover shows only the section title.
        if (coverItems.isEmpty() && !isDiscoCover) {
            val titleItem = FeedItem("post")
            titleItem.title = section.title
            group = Group(section, FavoriteTemplates.SINGLE_ITEM, mutableListOf(titleItem), Group.PageType.FAVORITE_COVER)
        } else {
            // Replace expanded group items with copies that no longer contain the cover items
            for (groupItem in expandedGroupItems) {
                // A JSON round trip copies the group item, so the original keeps its children; the
                // copy without the cover items takes its place in the pending list.
                val copiedItem = JsonSerializer.fromJson(JsonSerializer.toJson(groupItem), FeedItem::class.java)
                if (copiedItem != null) {
                    copiedItem.items = copiedItem.items?.filter { !coverItems.contains(it) }
                    val list = ungroupedItems.toMutableList()
                    val index = list.indexOf(groupItem)
                    list[index] = copiedItem
                    ungroupedItems = list
                }
            }
            ungroupedItems = ungroupedItems - coverItems
            val template = if (isDiscoCover) {
                FavoriteTemplates.discoTemplate()
            } else if (coverItems.size == 3) {
                FavoriteTemplates.THREE_ITEMS
            } else {
                FavoriteTemplates.SINGLE_ITEM
            }
            group = Group(section, template, coverItems.toMutableList(), Group.PageType.FAVORITE_COVER)
        }
        return group
    }

    /**
     * Inserts a page with the given item after the current page, skipping ad pages.
     */
    @Synchronized
    fun createPageAfterCurrentGroup(insertedItem: FeedItem) {
        // Example: at current page 2, with page 3 an AD page, page 4 starting with an ad item and
        // page 5 regular, the page is inserted at 5; with no such page it goes at the end.
        var index = currentPage

        while (++index < groups.size) {
            if (groups[index].pageType == Group.PageType.AD) {
                continue
            }
            if (groups[index].items?.firstOrNull()?.flintAd == null) {
                break
            }
        }
        val group = Group(section, Grouper.singleItemTemplate(), insertedItem, Group.PageType.REGULAR)

        val list = groups.toMutableList()
        list.add(index, group)
        groups = list
    }

    /**
     * Boolean property delegate that requests ads whenever it is set to true.
     */
    inner class ObservableFlag(private var flag: Boolean) {

        operator fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
            return flag
        }

        operator fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
            flag = value
            if (value) {
                requestAdsIfNeeded()
            }
        }
    }

    companion object {
        /**
         * Only posts, videos, storyboard sections and disco modules qualify, and they must also be
         * eligible and not muted in the section.
         */
        fun isEligibleForPagination(section: Section, item: FeedItem): Boolean {
            return (item.isPost || item.isVideo || item.isStoryboardSection || item.isDiscoMod) &&
                FeedItemUtil.isEligible(item) && !section.isItemMuted(item)
        }
    }
}
