/*
 * Gives each commentary source a display label and an optional link target. An attribution uses
 * its display name and its picked section link. A commentary uses the label it is given and has no
 * target when the commentary is null.
 */
package com.flipboard.commentary

import com.flipboard.data.models.Commentary

import commentarymodel.Attribution

import sectionlink.SectionLinkPicker
import sectionlink.SectionLinkTarget
import sectionlink.SectionLinkTargets

sealed class CommentarySource constructor(val label: String?, val link: SectionLinkTarget?) {

    class AttributionRef(private val attribution: Attribution) : CommentarySource(attribution.displayName(), attribution.sectionLinks()?.let { SectionLinkPicker.pick(it) }?.let { SectionLinkTargets.fromLink(it) })

    class CommentaryRef(val commentary: Commentary?, label: String?): CommentarySource(label, commentary?.let { SectionLinkTargets.fromCommentary(it) })
}
