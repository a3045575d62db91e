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
}
