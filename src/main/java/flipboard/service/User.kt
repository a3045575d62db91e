package flipboard.service

import android.net.Uri
import flipboard.model.FeedItem
import flipboard.model.TocSection

/** The signed-in user: their sections (the home section first) and the services they signed in to. */
class User {
    val sections = mutableListOf<Section>()
    private val loggedInServices = mutableSetOf<String>()

    fun setSections(chosen: List<TocSection>) {
        sections.clear()
        sections.add(Section(Section.HOME_ID, null))
        chosen.mapTo(sections, ::Section)
    }

    fun getSectionById(sectionId: String) = (sections + openedSections).firstOrNull { it.sectionId == sectionId }

    fun isLoggedInToService(service: String) = service in loggedInServices

    fun setLoggedInToService(service: String) {
        loggedInServices.add(service)
    }

    // Opening sections: with [sections] (those the user follows) the user keeps one section per id.
    /** Sections opened (from links, search, the drawer) without being followed. */
    val openedSections = mutableListOf<Section>()

    fun addSection(section: Section) {
        openedSections += section
    }

    /** The section stored under [sectionId], else a new one with this id, remote id and title, followed when [subscribe]. */
    @Suppress("UNUSED_PARAMETER")
    fun getOrCreateSection(sectionId: String, remoteid: String?, title: String?, service: String?, imageUrl: String?, subscribe: Boolean) =
        getSectionById(sectionId) ?: Section(sectionId, title).also {
            it.remoteid = remoteid
            if (subscribe) sections += it else addSection(it)
        }

    fun isSubscribed(section: Section) = section in sections

    /** The followed magazine whose target is [target]. */
    fun findMagazine(target: String?) = sections.firstOrNull { it.isMagazine() && it.metadata().magazineTarget == target }

    // --- section feed
    /** Ids of the items the user hid. */
    val hiddenItemIds = mutableSetOf<String>()
    /** Hosts of the sources the user muted. */
    val mutedHosts = mutableSetOf<String>()

    /** Whether [item] is hidden, or (with [includeParent]) the group holding it. */
    fun isItemHidden(item: FeedItem?, includeParent: Boolean) =
        item?.id in hiddenItemIds || includeParent && item?.parentGroup?.id in hiddenItemIds

    fun isSourceMuted(url: String) = Uri.parse(url).host in mutedHosts
    // --- commentary sheet ---
    /** One of the user's sections, else the one stored in [ItemSectionCache]; IllegalArgumentException when neither. */
    fun findSectionById(sectionId: String): Section = getSectionById(sectionId) ?: requireNotNull(ItemSectionCache.section(sectionId))

    /** A restricted user may not comment (a setting). */
    fun isRestricted() = FlipboardManager.instance.setting("user_restricted", flipboard.app.R.bool.user_restricted)

    // --- opening items
    /** Liking is turned off (a setting). */
    val isLikingDisabled get() = FlipboardManager.instance.setting("liking_disabled", flipboard.app.R.bool.liking_disabled)
}
