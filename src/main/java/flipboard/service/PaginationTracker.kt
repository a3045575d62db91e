package flipboard.service

import flipboard.gui.section.Group

object PaginationTracker {
    /** Notes in the crash log how far the pages reach past the current one. */
    fun onPaginated(currentPage: Int, groups: List<Group>) {
        FlipboardManager.instance.crashInfo.breadcrumbs.add("Paginated: page $currentPage of ${groups.size}")
    }
}
