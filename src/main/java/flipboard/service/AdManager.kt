package flipboard.service

import android.app.Activity
import android.graphics.Point
import android.view.View
import flipboard.async.MainThread
import flipboard.gui.section.Group
import flipboard.gui.section.getBestAssetToDisplay
import flipboard.model.Ad
import flipboard.util.Logger

/**
 * A section's ads: fetches them from the content server, hands each to [onAdReceived], keeps
 * the full-page ones until their page can be reached, and tracks the ads seen.
 */
class AdManager private constructor(
    private val sectionId: String,
    private val viewSize: () -> Point,
    private val onAdReceived: (AdHolder) -> Unit
) {
    /** An ad with the asset chosen for the view size and the view it is shown in. */
    class AdHolder(val ad: Ad, val asset: Ad.Asset?) {
        @Transient var view: View? = null
        val brandSafetyKeys: List<String>? = ad.brand_safety_keys
    }

    /** The page of the last ad seen; -1 before the first. */
    var lastAdIndex = -1
        private set
    /** No ad goes on or before this page. */
    val firstAdIndex get() = FlipboardManager.instance.resources.getInteger(flipboard.app.R.integer.first_ad_index)
    var pendingConsent = false
    private val seenAdIds = mutableSetOf<String?>()
    private val fullPageAds = ArrayDeque<AdHolder>()
    private var fullPageAdPending = false

    /** Asks the content server for the section's ads; those on one of [groups] or still queued are skipped. */
    fun fetchAds(groups: List<Group>) {
        val size = viewSize()
        for (ad in FlipboardManager.instance.contentService.fetchAds(sectionId)) {
            if (fullPageAds.any { it.ad.ad_id == ad.ad_id } || groups.any { ad.item in it.items }) continue
            ad.item.flintAd = ad
            val holder = AdHolder(ad, if (ad.isNative) null else ad.getBestAssetToDisplay(size.x, size.y, true))
            ad.item.adHolder = holder
            if (ad.isNative) {
                onAdReceived(holder)
            } else {
                // Queued on the next main-thread turn, so a native ad received with it is placed first
                // and does not push it off its page.
                MainThread.post {
                    fullPageAds.addLast(holder)
                    onAdReceived(holder)
                }
            }
        }
    }

    /** None while one is pending, nor when the section (one of the user's) does not allow full-page ads. */
    fun hasPendingFullPageAd() = !fullPageAdPending && fullPageAds.isNotEmpty() &&
        FlipboardManager.instance.user.getSectionById(sectionId)?.allowsFullPageAds != false

    /**
     * Takes the next full-page ad once its page (min_pages_before_shown after the last ad, past the
     * current page, and never before the page a failed brand-safety check moved it to) exists; null
     * until then. One with brand-safety keys is pending until [setFullPageAdPending] clears it, and
     * stays queued until [onFullPageAdPlaced], so a failed check offers it again.
     */
    fun getNextFullPageAd(currentPage: Int, groups: List<Group>): AdHolder? {
        val holder = fullPageAds.firstOrNull() ?: return null
        holder.ad.page = maxOf(holder.ad.page, currentPage + 1, lastAdIndex + holder.ad.min_pages_before_shown + 1)
        if (holder.ad.page > groups.size) return null
        fullPageAdPending = holder.brandSafetyKeys != null
        if (!fullPageAdPending) fullPageAds.removeFirst()
        return holder
    }

    fun onFullPageAdPlaced(adHolder: AdHolder) {
        fullPageAds.remove(adHolder)
        log.info { "full page ad ${adHolder.ad.ad_id} placed at ${adHolder.ad.page}" }
    }

    fun setFullPageAdPending(pending: Boolean) {
        fullPageAdPending = pending
    }

    /** Drops an ad that cannot be placed; it is not offered again. */
    @Suppress("UNUSED_PARAMETER")
    fun discardAd(adHolder: AdHolder, currentPage: Int, groups: List<Group>) {
        log.info { "discarded ad ${adHolder.ad.ad_id} on page $currentPage" }
        adHolder.view = null
    }

    /** Called on landing on [page]: an ad there is seen the first time, tracked and passed to [onAdSeen]. */
    @Suppress("UNUSED_PARAMETER")
    fun onPageChanged(page: Int, ad: Ad?, activity: Activity, groups: List<Group>, onAdSeen: (Ad) -> Unit) {
        if (ad == null || !seenAdIds.add(ad.ad_id)) return
        ad.impression_tracking_urls?.forEach { FlipboardManager.instance.contentService.trackAd(it) }
        onAdSeen(ad)
        lastAdIndex = page
    }

    fun destroy() {
        fullPageAds.clear()
    }

    companion object {
        val log = Logger("ads")

        fun createForSection(sectionId: String, viewSize: () -> Point, onAdReceived: (AdHolder) -> Unit) =
            AdManager(sectionId, viewSize, onAdReceived)

        /** Calls an ad metric URL. */
        fun submitMetric(url: String, ad: Ad, isClick: Boolean, isRetry: Boolean) = trackAdUrl(url, ad, isClick, isRetry)

        /** Calls an ad's tracking URL. */
        @Suppress("UNUSED_PARAMETER")
        fun trackAdUrl(url: String, ad: Ad?, isClick: Boolean, isRetry: Boolean) {
            FlipboardManager.instance.contentService.trackAd(url)
        }

        /** A tap on [ad]: calls its click URL and then each click tracking URL. */
        fun trackAdClick(clickUrl: String?, clickTrackingUrls: List<String>?, ad: Ad, isRetry: Boolean) {
            (listOfNotNull(clickUrl) + clickTrackingUrls.orEmpty()).forEach { trackAdUrl(it, ad, true, isRetry) }
        }
    }
}
