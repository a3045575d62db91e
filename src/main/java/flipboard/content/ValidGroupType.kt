package flipboard.content

/** Group items whose type shows them whole on one page, not split into pages of their children. */
object ValidGroupType {
    fun isRenderedAsSingleItem(groupType: String?) = groupType == "carousel"
}
