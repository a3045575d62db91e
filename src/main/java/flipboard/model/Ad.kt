package flipboard.model

/** An ad from the content server: a native ad shows [item] among the pages, a full-page ad an [assets] image. */
class Ad(var ad_id: String? = null, /** "native" or "full_page". */ var ad_type: String? = null) {
    var item: FeedItem = FeedItem()
    /** Pages that must lie between the last ad and this one. */
    var min_items_before_shown = 0
    var min_pages_before_shown = 0
    var position = 0
    /** The page a full-page ad goes to. */
    var page = 0
    var placementIndex = 0
    var adDrift = 0
    var sectionId: String? = null
    var assets: List<Asset>? = null
    var brand_safety_keys: List<String>? = null
    var impression_tracking_urls: List<String>? = null
    @JvmField var metricValues: MetricValues? = null
    fun getMetricValues() = metricValues
    var companion_ads: List<CompanionAds>? = null
    var dfp_companion_ad: DfpCompanionAd? = null

    val isNative get() = ad_type == "native"

    // opening items: a tap calls click_url and click_tracking_urls, then opens deeplink_url when deeplink_clicks
    var click_url: String? = null
    var click_tracking_urls: List<String>? = null
    var deeplink_clicks = false
    var deeplink_url: String? = null

    override fun toString() = "Ad($ad_id, $ad_type)"

    class Asset(val width: Int, val height: Int)

    class MetricValues(val ad_unsafe_position: String?)

    class CompanionAds(val companion_ad: Ad?, val index: Int, val isOutsideCarousel: Boolean)

    class DfpCompanionAd(val ad: Ad)
}
