/*
 * Routes section actions to the launchers that carry them out. Each entry point checks that its
 * info argument is the expected subtype, and most also need a non-null section on the
 * ActionContext; otherwise they do nothing. createActionHandler ties these together by returning
 * one callback that maps an ActionType and a flag to the matching entry point. It pulls the
 * context and info from supplier functions at the moment each action happens. The Mastodon boost
 * path chains its toast after a social activity lookup instead of reacting right away.
 */
package flipboard.gui.section

import android.content.Context
import com.flipboard.data.models.ValidSectionLink
import dk.Utils
import dk.then
import flipboard.service.FlipboardManager
import flipboard.util.AlbumLauncher
import hk.Subscriber
import ui.CommentLauncher

object ActionDispatcher {

    // --- Navigation ---
    @JvmStatic
    fun openSectionItem(context: ActionContext, info: SectionInfo) {
        // Only Item info opens anything; other SectionInfo subtypes and a missing section are
        // ignored silently.
        if (info is SectionInfo.Item && context.section != null) {
            ItemLauncher.openItem(context.activity, info.itemId, info.index, context.section, info.isPromoted, info.isFirst, info.isLast, info.forceFlip, info.showAds, info.fromSearch, context.tabName, context.origin, context.filter)
        }
    }

    fun openSectionLink(context: Context, link: ValidSectionLink, navFrom: String) {
        SectionLaunchHelper.createFromLink(link).startSection(context, navFrom)
    }

    @JvmStatic
    fun dispatchFlipInfo(context: ActionContext, flipInfo: FlipInfo) {
        // A null sourceName falls back to "flipboard". The Link variant takes only the activity
        // and navFrom from the context, and the Magazine variant also passes the section.
        when (flipInfo) {
            is FlipInfo.Item -> AlbumLauncher.launchFlip(context.activity, flipInfo.view, flipInfo.sourceName
                    ?: "flipboard", context.section, flipInfo.topicName, context.navFrom, flipInfo.clearTop, flipInfo.showTitle, flipInfo.animate, context.origin, filter = context.filter)
            is FlipInfo.Link -> AlbumLauncher.openLink(context.activity, flipInfo.target, context.navFrom, flipInfo.animate)
            is FlipInfo.Magazine -> AlbumLauncher.openSectionTarget(context.activity, flipInfo.target, context.section, context.navFrom)
        }
    }

    // --- Social Ops ---

    @JvmStatic
    fun openComment(context: ActionContext, commentInfo: CommentInfo, showKeyboard: Boolean = false) {
        // Two keyboard flags are forwarded: the one carried by the comment info and the caller's
        // showKeyboard. The caller's flag defaults to false, and the custom tab comment action
        // sets it to true.
        if (commentInfo is CommentInfo.Item && context.section != null) {
            CommentLauncher.openComments(context.activity, context.section, commentInfo.item, context.navFrom, commentInfo.isHighlighted, commentInfo.hasPreview, commentInfo.showKeyboard, showKeyboard, context.filter)
        }
    }

    fun openFlips(context: ActionContext, commentInfo: CommentInfo) {
        if (commentInfo is CommentInfo.Item && context.section != null) {
            CommentLauncher.openFlips(context.activity, context.section, commentInfo.item, context.navFrom, commentInfo.showKeyboard, filter = context.filter)
        }
    }

    fun openLikes(context: ActionContext, commentInfo: CommentInfo) {
        if (commentInfo is CommentInfo.Item && context.section != null) {
            CommentLauncher.openLikes(context.activity, context.section, commentInfo.item, context.navFrom, commentInfo.showKeyboard, filter = context.filter)
        }
    }

    fun likeItem(context: ActionContext, viewHolder: SectionItemViewHolder) {
        if (viewHolder is SectionItemViewHolder.FeedItemViewHolder && context.section != null) {
            AlbumLauncher.setItemLiked(context.activity, context.section, viewHolder.item, context.navFrom, viewHolder.view, context.origin, context.filter)
        }
    }

    fun boostOnMastodon(context: ActionContext, info: MastodonBoostInfo) {
        // Prefers the item this one was flipped from, so the social activity looked up is the
        // original's. Falls back to the feed item itself when there is no attribution item.
        val sourceItem = info.feedItem.flipAttributionItem ?: info.feedItem
        val socialRef = FlipboardManager.instance.socialManager().socialActivities().socialActivity(sourceItem.socialActivityId)
        // The toast is chained after the lookup through then; showShareAlert does not read the
        // lookup's result.
        Utils.toSingle(Utils.subscribeOnIo(socialRef)).then { showShareAlert(info, context) }.subscribe(Subscriber())
    }

    private fun showShareAlert(info: MastodonBoostInfo, context: ActionContext) {
        val shareAlertTitle = FlipboardManager.instance.serviceInfo(info.feedItem.service).pastTenseShareAlertTitle()
        // Services without a past-tense share title show no toast.
        shareAlertTitle?.let { context.activity.toaster().show(it) }
    }

    // --- Share Ops ---

    @JvmStatic
    fun dispatchShareInfo(context: ActionContext, shareInfo: ShareInfo) {
        when (shareInfo) {
            is ShareInfo.Link -> AlbumLauncher.shareLink(context.activity, shareInfo.target, context.navFrom, context.filter, shareInfo.shareUrl)
            is ShareInfo.Item -> AlbumLauncher.shareItem(context.activity, shareInfo.target, context.section, context.navFrom, context.filter, shareInfo.shareUrl, shareInfo.shareText, context.origin)
        }
    }

    /**
     * Suppliers are invoked only inside the branch chosen for each action. Each action therefore
     * reads fresh context and info, and suppliers that a branch does not use are never called.
     */
    fun createActionHandler(
        provideContext: () -> ActionContext,
        provideLikeInfo: () -> SectionItemViewHolder,
        provideCommentInfo: () -> CommentInfo,
        provideFlipInfo: () -> FlipInfo,
        provideShareInfo: () ->  ShareInfo,
        provideExternalRepostInfo: () -> FlipInfo,
        provideMastodonBoostInfo: () -> MastodonBoostInfo): (ActionType, Boolean) -> Unit {
        return { actionType, shouldOpenFlips ->
            when (actionType) {
                // shouldOpenFlips switches LIKE and FLIP between acting on the item and opening
                // the matching list. For example, LIKE with true opens the likes list from the
                // comment info, and with false it likes the item from the view holder.
                ActionType.LIKE -> if (shouldOpenFlips) openLikes(provideContext(), provideCommentInfo()) else likeItem(provideContext(), provideLikeInfo())
                ActionType.MASTODON_BOOST -> boostOnMastodon(provideContext(), provideMastodonBoostInfo())
                ActionType.COMMENT -> openComment(provideContext(), provideCommentInfo())
                ActionType.FLIP -> if (shouldOpenFlips) openFlips(provideContext(), provideCommentInfo()) else dispatchFlipInfo(provideContext(), provideFlipInfo())
                ActionType.SHARE -> dispatchShareInfo(provideContext(), provideShareInfo())
                // External reposts reuse the flip dispatch but take their info from their own
                // supplier. Any other ActionType is ignored.
                ActionType.EXTERNAL_REPOST -> dispatchFlipInfo(provideContext(), provideExternalRepostInfo())

                else -> {}
            }
        }
    }
}
