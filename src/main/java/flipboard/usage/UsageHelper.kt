package flipboard.usage

import flipboard.model.Ad
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object UsageHelper {
    /** An event about [section]. */
    fun createEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section) =
        UsageEvent(category, action).set(UsageEvent.CommonEventData.section_id, section.sectionId)

    /** Where an ad was shown: its page, its position among the section's ads and its drift from where it could first go. */
    fun trackAdPlacement(section: Section, pageIndex: Int, position: Int, drift: Int, ad: Ad) {
        createEvent(UsageEvent.EventCategory.ad, UsageEvent.EventAction.placement, section)
            .set(UsageEvent.CommonEventData.ad_id, ad.ad_id)
            .set(UsageEvent.CommonEventData.page_num, pageIndex)
            .set(UsageEvent.CommonEventData.position, position)
            .set(UsageEvent.CommonEventData.drift, drift)
            .submit()
    }
}
