package flipboard.service

import flipboard.model.TocSection

/** The signed-in user: their sections (the home section first) and the services they signed in to. */
class User {
    val sections = mutableListOf<Section>()
    private val loggedInServices = mutableSetOf<String>()

    fun setSections(chosen: List<TocSection>) {
        sections.clear()
        sections.add(Section(Section.HOME_ID, null))
        chosen.mapTo(sections, ::Section)
    }

    fun getSectionById(sectionId: String) = sections.firstOrNull { it.sectionId == sectionId }

    fun isLoggedInToService(service: String) = service in loggedInServices

    fun setLoggedInToService(service: String) {
        loggedInServices.add(service)
    }

    // --- commentary sheet ---
    /** One of the user's sections, else the one stored in [ItemSectionCache]; IllegalArgumentException when neither. */
    fun findSectionById(sectionId: String): Section = getSectionById(sectionId) ?: requireNotNull(ItemSectionCache.section(sectionId))

    /** A restricted user may not comment (a setting). */
    fun isRestricted() = FlipboardManager.instance.let { it.sharedPreferences.getBoolean("user_restricted", it.resources.getBoolean(flipboard.app.R.bool.user_restricted)) }
}
