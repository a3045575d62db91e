package flipboard.gui.board

import android.app.Activity
import android.app.AlertDialog
import flipboard.gui.section.SectionLaunchHelper
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import resources.R

object MagazineLauncher {
    /** The overflow menu of the user's [magazine], shown for [section]: it opens the magazine. */
    fun openOverflow(activity: Activity, section: Section, magazine: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        AlertDialog.Builder(activity).setTitle(magazine.title)
            .setItems(arrayOf(activity.getString(R.string.magazine_overflow_open))) { _, _ ->
                SectionLaunchHelper.createFromSection(section).openSection(activity, navFrom)
            }.show()
    }
}
