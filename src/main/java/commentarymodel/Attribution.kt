package commentarymodel

import com.flipboard.data.models.ValidSectionLink

/** Who a piece of commentary is by: a name and the sections that name links to. */
class Attribution(private val displayName: String?, private val sectionLinks: List<ValidSectionLink>?) {
    fun displayName() = displayName
    fun sectionLinks() = sectionLinks
}
