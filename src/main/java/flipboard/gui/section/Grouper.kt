package flipboard.gui.section

import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Logger

val paginatorLog = Logger("paginator")

/** The favorite cover's layouts. */
object FavoriteTemplates {
    val SINGLE_ITEM = PageTemplate("favorite_single", 1)
    val THREE_ITEMS = PageTemplate("favorite_three", 3)

    /** An item next to a discovery module. */
    fun discoTemplate() = PageTemplate("favorite_disco", 2)
}

/**
 * Turns items into pages. A page takes as many posts in a row as fit its height (one row each, at
 * most the largest template); any other item gets a page of its own; a numbered section's pages
 * hold [numberedPageTemplate]'s count.
 */
object Grouper {
    private val headerTemplate = PageTemplate("header", 0)
    private val numberedTemplate = PageTemplate("numbered", 4)

    fun createHeaderGroup() = Group("", headerTemplate, emptyList(), Group.PageType.HEADER)

    fun createFooterGroup() = Group("", headerTemplate, emptyList(), Group.PageType.FOOTER)

    fun singleItemTemplate() = FlipboardManager.instance.pageTemplates.first { it.numberOfItems == 1 }

    fun numberedPageTemplate() = numberedTemplate

    fun createAdGroup(section: Section, adHolder: AdManager.AdHolder) =
        Group(section, singleItemTemplate(), adHolder.ad.item, Group.PageType.AD).apply { ad = adHolder }

    fun createCompanionAdGroup(section: Section, item: FeedItem) = Group(section, singleItemTemplate(), item, Group.PageType.AD)

    /**
     * The next page from the front of [items] and the items it used; no page when [items] is empty.
     * [excluded] items are skipped; with [singleOnly] the page takes one item.
     */
    @Suppress("UNUSED_PARAMETER")
    fun createGroup(section: Section, items: List<FeedItem>, previousGroups: List<Group>, excluded: List<FeedItem>,
                    width: Int, height: Int, singleOnly: Boolean): Pair<Group?, List<FeedItem>> {
        val candidates = items.filter { it !in excluded }
        val first = candidates.firstOrNull() ?: return Pair(null, emptyList())
        val templates = FlipboardManager.instance.pageTemplates + numberedTemplate
        val rowHeight = FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.item_row_height)
        val max = when {
            singleOnly || !first.isPost -> 1
            section.meta.numbered -> numberedTemplate.numberOfItems
            else -> (height / rowHeight).coerceIn(1, FlipboardManager.instance.pageTemplates.maxOf { it.numberOfItems })
        }
        val used = listOf(first) + candidates.drop(1).take(max - 1).takeWhile { it.isPost }
        return Pair(Group(section, templates.first { it.numberOfItems == used.size }, used, Group.PageType.REGULAR), used)
    }

    /** The pages of a group item's children, each knowing its group item. */
    fun createGroupsForItem(section: Section, item: FeedItem, previousGroups: List<Group>, width: Int, height: Int): List<Group> {
        var children = item.items.orEmpty()
        if (children.isEmpty()) return listOf(Group(section, singleItemTemplate(), item, Group.PageType.REGULAR))
        val groups = ArrayList<Group>()
        while (children.isNotEmpty()) {
            val (group, used) = createGroup(section, children, previousGroups + groups, emptyList(), width, height, false)
            group!!.franchiseMeta = FranchiseMeta(item)
            groups += group
            children = children - used.toSet()
        }
        return groups
    }
}

/**
 * Makes pages for items added to [section] outside its feed, placed after the current page by
 * [insertPage]. The app adds none such, so it holds nothing for [clear] to forget.
 */
@Suppress("UNUSED_PARAMETER")
class GroupCreator(section: Section, insertPage: (FeedItem) -> Unit) {
    fun clear() = Unit
}
