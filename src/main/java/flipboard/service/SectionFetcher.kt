package flipboard.service

/** Fetches [section]'s first page; its events arrive on the section's event bus. */
@Suppress("UNUSED_PARAMETER")
fun fetchSectionItems(section: Section, allowsFullPageAds: Boolean, force: Boolean) = section.fetch(null, force)

/** Fetches [section]'s next page. */
fun fetchMoreItems(section: Section, force: Boolean) = section.fetchMore(force)
