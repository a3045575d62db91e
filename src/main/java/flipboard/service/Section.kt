package flipboard.service

import flipboard.model.TocSection

/** A feed the user can open: the home (mainline) section or a topic, magazine or profile. */
class Section(val sectionId: String, var title: String?) {
    constructor(tocSection: TocSection) : this(tocSection.remoteid, tocSection.title)

    val isMainline get() = sectionId == HOME_ID

    companion object {
        const val HOME_ID = "home"
    }
}
