package flipboard.service

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection

/** A feed the user can open: the home (mainline) section or a topic, magazine or profile. */
class Section(val sectionId: String, var title: String?) {
    constructor(tocSection: TocSection) : this(tocSection.remoteid, tocSection.title)

    val isMainline get() = sectionId == HOME_ID

    companion object {
        const val HOME_ID = "home"

        fun fromSectionLink(link: ValidSectionLink) = Section(link.id, link.title)
    }

    // Opening sections: the launch helper's constructors and setters, the kinds and flags the home carousel reads.
    constructor(item: ContentDrawerListItemSection) : this(item.remoteid.toString(), item.title)
    constructor(item: SearchResultItem) : this(item.remoteid.toString(), item.title)
    constructor(sectionId: String, remoteid: String?, title: String?, items: List<FeedItem>, sidebarGroups: List<SidebarGroup>?) : this(sectionId, title) {
        this.remoteid = remoteid
        this.items += items
        this.sidebarGroups = sidebarGroups
    }

    var remoteid: String? = null
    var service: String? = null
    var imageUrl: String? = null
    val items = mutableListOf<FeedItem>()
    var sidebarGroups: List<SidebarGroup>? = null

    var adId: String? = null
        private set
    var adType: String? = null
        private set
    var adFromSectionId: String? = null
        private set
    var adMetricValues: Map<String, String>? = null
        private set
    var metricValues: Map<String, Any>? = null
        private set

    fun setAdId(adId: String) { this.adId = adId }
    fun setAdType(adType: String?) { this.adType = adType }
    fun setAdFromSectionId(sectionId: String) { adFromSectionId = sectionId }
    fun setAdMetricValues(values: Map<String, String>?) { adMetricValues = values }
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
    var isHidden = false

    /**
     * [magazineTarget] names a magazine (its own id unless set); a dynamic feed is a feed built for the
     * profile section [profileSectionId].
     */
    class Meta(var magazineTarget: String?, var profileSectionId: String? = null) {
        val dynamicFeed get() = profileSectionId != null
    }

    val meta = Meta(sectionId.takeIf { isMagazine() })
    fun metadata() = meta
}
