package flipboard.service

import flipboard.model.FeedItem

object AdItemHelper {
    /** Notes in the crash log that an ad's content item went into the section. */
    fun onAdInserted(section: Section, contentItem: FeedItem?) {
        FlipboardManager.instance.crashInfo.breadcrumbs.add("Ad item ${contentItem?.id} inserted in ${section.sectionId}")
    }
}
