package flipboard.gui.section

import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.ValidItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.UsageKey
import sectionitems.toSectionItem

/** A screen's usage in [section], registered under [key]: each ad seen goes out as an impression. */
class UsageTracker(val key: UsageKey, private val section: Section) {
    fun onAdSeen(ad: Ad) {
        UsageHelper.createEvent(UsageEvent.EventCategory.ad, UsageEvent.EventAction.impression, section)
            .set(UsageEvent.CommonEventData.type, key.name)
            .set(UsageEvent.CommonEventData.ad_id, ad.ad_id)
            .submit()
    }
}

/** Opens [item] as a tap on it does. */
@Suppress("UNUSED_PARAMETER")
fun openValidItem(item: ValidItem, section: Section, activity: FlipboardActivity, isPreselected: Boolean,
                  extras: Bundle?, navFrom: String, isPrimary: Boolean) =
    openItem(item.feedItem.toSectionItem(), section, activity = activity, launchedByFlipboard = true, view = null, navFrom = navFrom)
