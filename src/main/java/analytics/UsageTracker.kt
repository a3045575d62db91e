package analytics

import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper

object UsageTracker {
    /** The type under which usage reports [ad]. */
    fun getAdType(ad: Ad) = ad.ad_type

    /** An event about [item] in [section]. */
    @Suppress("UNUSED_PARAMETER")
    fun createEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section, item: FeedItem, origin: String?) =
        UsageHelper.createEvent(category, action, section).set(UsageEvent.CommonEventData.item_id, item.id)

    /** A tap on [item], at [position] in [section]. */
    fun logItemTap(section: Section, item: FeedItem, position: Int) =
        createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap, section, item, null)
            .set(UsageEvent.CommonEventData.position, position).submit()
}
