package flipboard.gui.section

import android.view.View
import flipboard.service.Section
import lk.ViewHelper

/** Opens the profile section that the dynamic feed [section] was built for. */
class DynamicFeedMenuListener(private val section: Section) : View.OnClickListener {
    override fun onClick(view: View) {
        SectionLaunchHelper.createFromSectionId(section.metadata().profileSectionId!!).openSection(ViewHelper.activityOf(view), "home_carousel")
    }
}
