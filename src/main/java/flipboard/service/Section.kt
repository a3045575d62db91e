package flipboard.service

import android.os.CancellationSignal
import data.coroutines.CoroutineDbExecutor
import flipboard.async.observeOnMainThread
import flipboard.async.subscribeOnIo
import flipboard.helpers.reportNonFatal
import flipboard.json.JsonSerializer
import flipboard.model.FeedItem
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
    }

    // --- section feed (issue 3): items fetched page by page from the content server, their events and cache
    /** What the content server says about the section's feed. */
    class Meta(val numbered: Boolean = false, val rootTopic: String? = null, val feedType: String? = null, val paged: Boolean = false)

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
    val remoteId get() = sectionId
    @Volatile var items: List<FeedItem> = emptyList()
    var meta = Meta()
    val feedType get() = meta.feedType
    /** Opened without being one of the user's chosen sections. */
    var isHidden = false
    @Volatile var isFetching = false
        private set
    /** The server has no more pages. */
    var isComplete = false
        private set
    private var nextPageKey: String? = null
    val isEndOfFeed get() = isComplete
    val isPaged get() = meta.paged
    val isFetchAllowed get() = FlipboardManager.instance.networkManager.isConnected()
    val isCachePreferred get() = FlipboardManager.instance.sharedPreferences.getBoolean("prefer_cached_sections",
        FlipboardManager.instance.resources.getBoolean(flipboard.app.R.bool.prefer_cached_sections))
    val isLargeHeaderShown get() = !isMainline
    val isSmallHeaderShown get() = isMainline

    fun shouldLoadMore() = !isEndOfFeed && isFetchAllowed

    fun isItemMuted(item: FeedItem) = item.sourceURL?.let { FlipboardManager.instance.user.isSourceMuted(it) } == true

    fun findItemById(id: String) = items.firstOrNull { it.id == id }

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
                isComplete = feed.pageKey == null
                isFetching = false
                added.forEach { eventBus.post(it.action?.let(Event::Action) ?: Event.NewItem(it)) }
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
}
