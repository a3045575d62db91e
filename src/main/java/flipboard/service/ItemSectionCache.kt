package flipboard.service

import flipboard.model.FeedItem

/** Sections and items handed to a screen whose intent carries only their ids. */
object ItemSectionCache {
    private val sections = mutableMapOf<String, Section>()
    private val items = mutableMapOf<Pair<String, String?>, FeedItem>()

    fun store(section: Section, item: FeedItem) {
        sections[section.sectionId] = section
        items[section.sectionId to item.id] = item
    }

    fun section(sectionId: String) = sections[sectionId]

    fun item(sectionId: String, itemId: String?) = items[sectionId to itemId]
}
