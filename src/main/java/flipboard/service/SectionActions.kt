package flipboard.service

import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity

/** What a section's server-sent actions do; "remove:<id>" removes that franchise's pages from the open section. */
object SectionActions {
    @Suppress("UNUSED_PARAMETER")
    fun onSectionEvent(activity: FlipboardActivity, remoteId: String, sectionId: String, payload: String, allowsFullPageAds: Boolean) {
        val id = payload.removePrefix("remove:")
        if (id != payload && activity is SectionActivity && activity.paginator.section.sectionId == sectionId) {
            activity.paginator.removeGroupsById(id)
        }
    }
}
