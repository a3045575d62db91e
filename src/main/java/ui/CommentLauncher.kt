/*
 * Opens the comments, flips or likes view of a feed item from a FlipboardActivity. All three
 * public entry points call launch and differ only in the ContentRequest they pass. Flips and likes
 * also fix isCompact and canReply to false. PromotedItemLauncher.isEnabled() picks the screen:
 * when it is false, launch caches the section and item and starts the compose commentary screen;
 * when it is true, it starts CommentsActivity.
 */
package ui

import com.flipboard.composeMigration.ComposePresenterActivity
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.ItemSectionCache
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import promoted.PromotedItemLauncher
import socialcard.ContentRequest

object CommentLauncher {
    private fun launch(
        request: ContentRequest,
        activity: FlipboardActivity,
        section: Section,
        item: FeedItem,
        navFrom: String,
        isCompact: Boolean,
        canReply: Boolean,
        isInline: Boolean,
        allowOpen: Boolean,
        filter: UsageEvent.Filter?
    ) {
        if (!PromotedItemLauncher.isEnabled()) {
            ItemSectionCache.store(section, item)
            // The params object serves only as a gate, since the intent carries the item id,
            // section id and request. If buildParams returns null, which happens when the item
            // lacks an id, social activity id or service, nothing opens. Unless allowOpen is true,
            // the activity must also still be active.
            val params = CommentaryConverter.buildParams(activity, item, section, isInline, navFrom, filter)
            if (params != null && (allowOpen || activity.isActive())) {
                activity.startActivity(ComposePresenterActivity.createCommentaryIntent(activity, item.id, section.sectionId, request, canReply, isInline, "social_card"))
            }
        } else {
            activity.startActivity(CommentsActivity.createIntent(activity, section, item, navFrom, isCompact, filter))
            // Passing zero for both animation resources starts CommentsActivity with no enter or
            // exit transition.
            activity.overridePendingTransition(0, 0)
        }
    }

    fun openComments(
        activity: FlipboardActivity,
        section: Section,
        item: FeedItem,
        navFrom: String,
        isCompact: Boolean,
        canReply: Boolean,
        isInline: Boolean,
        allowOpen: Boolean,
        filter: UsageEvent.Filter?
    ) = launch(ContentRequest.COMMENTS, activity, section, item, navFrom, isCompact, canReply, isInline, allowOpen, filter)

    /**
     * allowOpen defaults to false here and in openLikes, so by default these open only from an
     * active activity. openComments has no default and needs an explicit value.
     */
    fun openFlips(
        activity: FlipboardActivity,
        section: Section,
        item: FeedItem,
        navFrom: String,
        isInline: Boolean,
        allowOpen: Boolean = false,
        filter: UsageEvent.Filter?
    ) = launch(ContentRequest.FLIPS, activity, section, item, navFrom, false, false, isInline, allowOpen, filter)

    fun openLikes(
        activity: FlipboardActivity,
        section: Section,
        item: FeedItem,
        navFrom: String,
        isInline: Boolean,
        allowOpen: Boolean = false,
        filter: UsageEvent.Filter?
    ) = launch(ContentRequest.LIKES, activity, section, item, navFrom, false, false, isInline, allowOpen, filter)
}
