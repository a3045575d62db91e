/*
 * Opens a cover by launching its section through SectionLaunchHelper, passing the caller's navFrom
 * and the section's own title.
 */
package flipboard.gui.board

import android.app.Activity
import flipboard.gui.section.SectionLaunchHelper
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object CoverLauncher {
    /** Opens the cover [section] under its title. */
    fun openCover(activity: Activity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        SectionLaunchHelper.createFromSection(section).openSectionWithTitle(activity, navFrom, section.title, null)
    }
}
