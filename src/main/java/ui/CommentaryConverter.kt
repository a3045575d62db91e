/*
 * Maps feed model objects into the data classes used by the social card and commentary screens.
 * buildParams flattens a FeedItem and its Section into SocialCardData. It chooses which item
 * supplies the shown content and which supplies the flip attribution, and it returns null when a
 * required identifier is missing. Two extension functions turn a model Commentary or a FeedItem
 * into the data-model Commentary, recursing through referredByItems so that nested references are
 * converted the same way.
 */
package ui

import android.content.Context
import com.flipboard.data.models.Commentary
import feed.FeedItemFormatter
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import textutil.toDisplayText

object CommentaryConverter {

    fun buildParams(
        context: Context,
        item: FeedItem,
        section: Section,
        isInline: Boolean,
        navFrom: String,
        filter: UsageEvent.Filter?
    ): socialcard.SocialCardData? {
        // A status item shows its original item when one exists, and otherwise shows itself.
        // Example: status item S with original O gives content O and attribution S.
        val mainItem = if (item.isStatus) item.originalItem ?: item else item
        val flipAttributionItem = if (!item.isStatus) item.flipAttributionItem else item
        // Chat requires both that the item allows replies and that the current user is not
        // restricted.
        val userCanChat = item.canReply && !FlipboardManager.instance.user.isRestricted()

        // Each elvis return exits the whole function, so a missing id, social activity id or
        // service yields null. The identity checks are true when content and attribution are the
        // same object. For example, a status item without an original item is compared with itself
        // and gives true.
        return socialcard.SocialCardData(
            userCanChat,
            item.id ?: return null,
            item.socialActivityId ?: return null,
            item.service ?: return null,
            FlipboardManager.instance.getServiceName(item.service),
            socialcard.SocialCardItem(
                mainItem.strippedTitle?.toDisplayText(),
                mainItem.text?.toDisplayText(),
                mainItem.sectionLinks?.mapNotNull { it.toValidSectionLink() },
                FeedItemFormatter.attributionText(mainItem, context)?.toDisplayText(),
                mainItem.availableImage?.getLargestAvailableUrl(),
                mainItem.isStatus,
                flipAttributionItem === mainItem
            ),
            flipAttributionItem?.let { flip ->
                socialcard.SocialCardFlip(
                    flip.text?.toDisplayText(),
                    flip.sectionLinks?.mapNotNull { it.toValidSectionLink() },
                    flip.authorDisplayName,
                    flip.authorImage?.getLargestAvailableUrl(),
                    flip.magazineSectionLink?.title,
                    flip.dateCreated.takeIf { it > 0L },
                    mainItem.isStatus,
                    flip === mainItem
                )
            },
            item.sectionIdToReportWhenFlagged,
            section.sectionId,
            section.title,
            isInline,
            item.section?.remoteid,
            navFrom, filter
        )
    }

    /**
     * Nested referredByItems are converted recursively, and the author image passes through
     * toValidImage. Both null slots stay empty, and hidden is copied from the source.
     */
    fun flipboard.model.Commentary.convertCommentary(): Commentary {
        return Commentary(
            id, type, text, dateCreated, authorDisplayName, authorUsername, authorDescription, authorImage?.toValidImage(),
            null, referredByItems?.map { it.convertCommentary() }, userid,
            sectionLinks?.mapNotNull { it.toValidSectionLink() }, sourceURL, hidden, null
        )
    }

    /**
     * Nested referredByItems use the default arguments, so they are never marked hidden and never
     * fall back to a URL, whatever this call passes.
     */
    fun FeedItem.toCommentary(isHidden: Boolean = false, useFirstUrl: Boolean = false): Commentary {
        // The first URL replaces the text only when all four conditions hold. Example: a status
        // item with blank text, urls [u1, u2] and useFirstUrl true shows u1. A non-status item
        // keeps its text, even when that text is blank.
        val displayText = if (useFirstUrl && (text.isNullOrBlank() && isStatus) && !urls.isNullOrEmpty()) urls.first() else text
        // Unlike convertCommentary, the slot for the author description is always null here.
        return Commentary(
            id, type, displayText, dateCreated, authorDisplayName, authorUsername, null, authorImage?.toValidImage(),
            null, referredByItems?.map { it.toCommentary() }, userid,
            sectionLinks?.mapNotNull { it.toValidSectionLink() }, sourceURL, isHidden, null
        )
    }
}
