/*
 * Opens a board by launching its section through SectionLaunchHelper with the caller's navFrom.
 */
package flipboard.gui.board

import android.app.Activity
import flipboard.gui.section.SectionLaunchHelper
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object BoardLauncher {
    /** Opens [section]'s board: the section itself. */
    fun showBoard(activity: Activity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        SectionLaunchHelper.createFromSection(section).openSection(activity, navFrom)
    }
}
