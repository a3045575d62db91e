package flipboard.service

import android.os.CancellationSignal
import com.flipboard.data.models.ValidSectionLink
import data.coroutines.CoroutineDbExecutor
import flipboard.async.observeOnMainThread
import flipboard.async.subscribeOnIo
import flipboard.helpers.reportNonFatal
import flipboard.json.JsonSerializer
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.util.EventBus
import io.reactivex.Observable
import java.util.concurrent.Callable
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** A feed the user can open: the home (mainline) section or a topic, magazine or profile. */
class Section(val sectionId: String, var title: String?) {
    constructor(tocSection: TocSection) : this(tocSection.remoteid, tocSection.title)

    val isMainline get() = sectionId == HOME_ID

    companion object {
        const val HOME_ID = "home"

        /**
         * A new section for [link]. Unless one with its id is stored, it is kept among the user's
         * opened sections (hidden, as the section screen keeps those it makes), where that screen finds it.
         */
        fun fromSectionLink(link: ValidSectionLink) = Section(link.id, link.title).also { section ->
            FlipboardManager.instance.user.run { if (getSectionById(link.id) == null) addSection(section.apply { isHidden = true }) }
        }
    }

    // --- section feed: items fetched page by page from the content server, their events and cache
    /**
     * What the content server says about the section's feed. [magazineTarget] names a magazine (a
     * magazine section's own id unless set); a dynamic feed is a feed built for the profile section
     * [profileSectionId].
     */
    class Meta(val numbered: Boolean = false, val rootTopic: String? = null, val feedType: String? = null, val paged: Boolean = false,
               var magazineTarget: String? = null, var profileSectionId: String? = null,
               /** The section shows its videos with the video icon. */ val videoIcon: Boolean = false) {
        val dynamicFeed get() = profileSectionId != null
    }

    /** What happens to the section's feed, in order: a fetch starts, items arrive, it ends. */
    sealed class Event {
        object LoadMore : Event()
        class FetchStarted(val isCached: Boolean) : Event()
        object Progress : Event()
        class NewItem(val item: FeedItem) : Event()
        object FetchFailed : Event()
        class FetchEnded(val isCached: Boolean) : Event()
        /** An action the server asks of the section, such as "remove:<franchise id>". */
        class Action(val payload: String) : Event()
    }

    val eventBus = EventBus<Event>()
    val remoteId get() = remoteid ?: sectionId
    @Volatile var items: List<FeedItem> = emptyList()
    var meta = Meta()
    val feedType get() = meta.feedType
    /** Opened without being one of the user's chosen sections. */
    var isHidden = false
    /** Full-page ads may show in the feed, as the last fetch of the first page said. */
    var allowsFullPageAds = true
    fun metadata() = meta.also { if (it.magazineTarget == null && isMagazine()) it.magazineTarget = sectionId }
    @Volatile var isFetching = false
        private set
    /** The server has no more pages. */
    var isComplete = false
        private set
    private var nextPageKey: String? = null
    val isEndOfFeed get() = isComplete
    val isPaged get() = meta.paged
    val isFetchAllowed get() = FlipboardManager.instance.networkManager.isConnected()
    val isCachePreferred get() = FlipboardManager.instance.setting("prefer_cached_sections", flipboard.app.R.bool.prefer_cached_sections)
    val isLargeHeaderShown get() = !isMainline
    val isSmallHeaderShown get() = isMainline

    fun shouldLoadMore() = !isEndOfFeed && isFetchAllowed

    fun isItemMuted(item: FeedItem) = item.sourceURL?.let { FlipboardManager.instance.user.isSourceMuted(it) } == true

    /** The item among the section's, else the one stored for it in [ItemSectionCache]. */
    fun findItemById(id: String?) = items.firstOrNull { it.id == id } ?: ItemSectionCache.item(sectionId, id)

    /**
     * Fetches the page after [pageKey] (the first page when null) and posts its events on the main
     * thread: FetchStarted for the first page (LoadMore for later ones), NewItem (or Action) for
     * each new item, FetchEnded. A fetch already running is left to finish unless [force].
     */
    fun fetch(pageKey: String?, force: Boolean) {
        if (isFetching && !force) return
        isFetching = true
        Observable.fromCallable { FlipboardManager.instance.contentService.fetchFeed(sectionId, pageKey) }
            .subscribeOnIo().observeOnMainThread()
            .subscribe({ feed ->
                eventBus.post(if (pageKey == null) Event.FetchStarted(false) else Event.LoadMore)
                val known = if (pageKey == null) emptyList() else items
                val added = feed.items.filter { it !in known }
                items = known + added.filter { it.action == null }
                feed.meta?.let { meta = it }
                nextPageKey = feed.pageKey
                // Complete only once the page's items are posted, so the paginator holds them as it
                // holds any page's (a reopened section was complete from its last fetch).
                isComplete = false
                isFetching = false
                added.forEach { eventBus.post(it.action?.let(Event::Action) ?: Event.NewItem(it)) }
                isComplete = feed.pageKey == null
                eventBus.post(Event.FetchEnded(false))
            }, { error ->
                isFetching = false
                reportNonFatal(error, "Fetch of $sectionId failed")
                eventBus.post(Event.FetchFailed)
            })
    }

    /** Fetches the next page; the first one again when the next is not known (after the cache). */
    fun fetchMore(force: Boolean) = fetch(nextPageKey, force)

    /** Reads the cached items back when the section has none, so a restored page finds its items. */
    fun prepareRestore() {
        if (items.isEmpty()) items = runBlocking { readCachedItems(null) }
    }

    /** Writes the items to the cache, replacing what it held for this section. */
    suspend fun saveItems() {
        val database = FlipboardManager.instance.database
        val rows = items.map { JsonSerializer.toJson(it) }
        CoroutineDbExecutor.executeWithoutSignal(database, true, Callable {
            val db = database.writableDatabase
            db.beginTransaction()
            try {
                db.execSQL("DELETE FROM section_items WHERE section_id = ?", arrayOf(sectionId))
                rows.forEachIndexed { position, json ->
                    db.execSQL("INSERT INTO section_items (section_id, position, json) VALUES (?, ?, ?)", arrayOf(sectionId, position, json))
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        })
    }

    /** The cached items as a fetch's events (FetchStarted, NewItem each, FetchEnded, all cached), on the main thread. */
    fun loadCachedEvents(): Observable<Event> = Observable.create<Event> { emitter ->
        val signal = CancellationSignal()
        val job = GlobalScope.launch {
            try {
                val cached = readCachedItems(signal)
                items = cached
                emitter.onNext(Event.FetchStarted(true))
                cached.forEach { emitter.onNext(Event.NewItem(it)) }
                emitter.onNext(Event.FetchEnded(true))
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.tryOnError(e)
            }
        }
        emitter.setCancellable {
            signal.cancel()
            job.cancel()
        }
    }.observeOnMainThread()

    private suspend fun readCachedItems(signal: CancellationSignal?): List<FeedItem> {
        val database = FlipboardManager.instance.database
        return CoroutineDbExecutor.execute(database, false, signal, Callable {
            database.readableDatabase.rawQuery("SELECT json FROM section_items WHERE section_id = ? ORDER BY position", arrayOf(sectionId), signal).use { cursor ->
                generateSequence { if (cursor.moveToNext()) JsonSerializer.fromJson(cursor.getString(0), FeedItem::class.java) else null }.toList()
            }
        })
    }

    // Opening sections: the launch helper's constructors and setters, the kinds and flags the home carousel reads.
    constructor(item: ContentDrawerListItemSection) : this(item.remoteid.toString(), item.title)
    constructor(item: SearchResultItem) : this(item.remoteid.toString(), item.title)
    @Suppress("UNUSED_PARAMETER")
    constructor(sectionId: String, remoteid: String?, title: String?, items: List<FeedItem>, sidebarGroups: List<SidebarGroup>?) : this(sectionId, title) {
        this.remoteid = remoteid
        this.items = items
    }

    var remoteid: String? = null

    var adId: String? = null
        private set
    var adType: String? = null
        private set
    var adFromSectionId: String? = null
        private set
    var adMetricValues: Ad.MetricValues? = null
        private set
    var metricValues: Map<String, Any>? = null
        private set

    fun setAdId(adId: String?) { this.adId = adId }
    fun setAdType(adType: String?) { this.adType = adType }
    fun setAdFromSectionId(sectionId: String) { adFromSectionId = sectionId }
    fun setAdMetricValues(values: Ad.MetricValues?) { adMetricValues = values }
    fun setMetricValues(values: Map<String, Any>?) { metricValues = values }

    /** The kind is the id's first part: "user/…", "search/…", "topic/…", "magazine/…". */
    private val kind get() = sectionId.substringBefore('/')
    val isUserSection get() = kind == "user"
    val isSearchSection get() = kind == "search"
    val isTopicSection get() = kind == "topic"
    fun isMagazine() = kind == "magazine"

    /** Shown as a cover, whatever its kind. */
    var cover = false
    fun isCover() = cover

    // --- opening items
    fun sectionId() = sectionId

    /** The user's own profile section, "user/me". */
    val isOwnSection get() = sectionId == "user/me"

    /** Adds [newItems] after the section's items. */
    fun addItems(newItems: List<FeedItem>) {
        items = items + newItems
    }
}
