package flipboard.service

import flipboard.model.TocSection
import flipboard.model.FeedItem

/** A feed the user can open: the home (mainline) section or a topic, magazine or profile. */
class Section(val sectionId: String, var title: String?) {
    constructor(tocSection: TocSection) : this(tocSection.remoteid, tocSection.title)

    val isMainline get() = sectionId == HOME_ID

    companion object {
        const val HOME_ID = "home"
    }

    // --- commentary sheet ---
    /** The item stored for this section in [ItemSectionCache], or null. */
    fun findItemById(itemId: String?): FeedItem? = ItemSectionCache.item(sectionId, itemId)
}
