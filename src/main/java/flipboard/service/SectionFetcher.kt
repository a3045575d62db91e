package flipboard.service

/** Fetches [section]'s first page; its events arrive on the section's event bus. [allowsFullPageAds] stays on the section. */
fun fetchSectionItems(section: Section, allowsFullPageAds: Boolean, force: Boolean) {
    section.allowsFullPageAds = allowsFullPageAds
    section.fetch(null, force)
}

/** Fetches [section]'s next page. */
fun fetchMoreItems(section: Section, force: Boolean) = section.fetchMore(force)
