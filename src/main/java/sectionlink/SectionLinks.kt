package sectionlink

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink

/** The section a commentary source opens when tapped. */
typealias SectionLinkTarget = ValidSectionLink

object SectionLinkPicker {
    /** The author's own link comes first in a list of section links. */
    fun pick(links: List<ValidSectionLink>): ValidSectionLink? = links.firstOrNull()
}

object SectionLinkTargets {
    fun fromLink(link: ValidSectionLink): SectionLinkTarget = link

    fun fromCommentary(commentary: Commentary): SectionLinkTarget? = commentary.sectionLinks?.let(SectionLinkPicker::pick)
}
