package mk

import sectionitems.SectionItem

object ShareTextBuilder {
    /** The item's title and its link, as a share sends them. */
    fun buildShareText(item: SectionItem<*>) = listOfNotNull(item.feedItem.strippedTitle, item.feedItem.sourceURL).joinToString(" ")
}
