/*
 * Carries out item and link actions for the section screens: opening goes through ItemActivity,
 * ActionDispatcher or SectionLaunchHelper, and sharing joins one line of text for
 * IntentShareActivity. Likes and flips change the item's counts on the calling thread first, then
 * send the server call through runInBackground. The counts therefore change before the content
 * server answers, and nothing here puts them back if that call fails.
 */
@file:Suppress("UNUSED_PARAMETER")

package flipboard.util

import android.app.AlertDialog
import android.view.View
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.flipboard.data.models.ValidSectionLink
import compose.dialog.CreateFlipDialogLambda
import flipboard.activities.FlipboardActivity
import flipboard.activities.ItemActivity
import flipboard.gui.section.ActionDispatcher
import flipboard.gui.section.SectionLaunchHelper
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.social.IntentShareActivity
import flipboard.toolbox.usage.UsageEvent
import resources.TransitionResources

/** Opens albums, links and the flip dialog; likes, flips and shares items. */
object AlbumLauncher {
    fun launchAlbum(item: FeedItem, activity: FlipboardActivity, navFrom: String) =
        activity.startActivity(ItemActivity.createIntent(activity, item.id, navFrom))

    /**
     * The flip dialog: the user's magazines, under the dialog's title when [showTitle]. Picking one
     * flips [item] into it on the content server (with [topicName] as the flip's text).
     */
    fun launchFlip(activity: FlipboardActivity, item: FeedItem, sourceName: String, section: Section?, topicName: String?, navFrom: String,
                   clearTop: Boolean, showTitle: Boolean, animate: Boolean, origin: String?, filter: UsageEvent.Filter? = null) {
        // An item without a social activity id cannot be flipped, so no dialog opens for it.
        val socialActivityId = item.socialActivityId ?: return
        val server = FlipboardManager.instance.contentService
        val magazines = server.magazines()
        // The tapped row index [which] picks from the same magazines list the titles came from, so
        // both stay in the same order.
        val builder = AlertDialog.Builder(activity).setItems(magazines.map { it.title }.toTypedArray()) { _, which ->
            item.commentary.flips++
            FlipboardManager.instance.runInBackground { server.flip(socialActivityId, magazines[which], topicName) }
        }
        // Without [showTitle] the dialog shows just the list, with no heading.
        if (showTitle) builder.setCustomTitle(ComposeView(activity).apply { setContent { CreateFlipDialogLambda(currentComposer, 0) } })
        val dialog = builder.create()
        // The title composes in the dialog's window, which takes the activity's lifecycle.
        dialog.window!!.decorView.apply {
            // The ComposeView looks these owners up on its view tree, so they are set before the
            // dialog is shown.
            setViewTreeLifecycleOwner(activity)
            setViewTreeSavedStateRegistryOwner(activity)
        }
        dialog.show()
    }

    fun openLink(activity: FlipboardActivity, target: ValidSectionLink, navFrom: String, animate: Boolean) {
        ActionDispatcher.openSectionLink(activity, target, navFrom)
        // The transition applies to the screen just started, and its exit animation of 0 means the
        // current screen gets none.
        if (animate) activity.overridePendingTransition(TransitionResources.ANIM_SLIDE_IN_RIGHT, 0)
    }

    fun openSectionTarget(activity: FlipboardActivity, target: ValidSectionLink, section: Section?, navFrom: String) =
        SectionLaunchHelper.createFromLink(target, null, section).startSection(activity, navFrom)

    /** Likes [item] as the user, or takes the like back: at once on the item, then on the content server. */
    fun setItemLiked(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String, view: View, origin: String?, filter: UsageEvent.Filter?) {
        // Without a social activity id the tap changes nothing, neither the item nor the server.
        val socialActivityId = item.socialActivityId ?: return
        val liked = !item.isLiked
        item.isLiked = liked
        // The like state toggles: an item that is liked and shows 10 likes becomes unliked with 9,
        // and tapping again gives liked with 10.
        item.commentary.likes += if (liked) 1 else -1
        // The server gets the new state rather than a toggle, so it ends up matching the item.
        FlipboardManager.instance.runInBackground { FlipboardManager.instance.contentService.like(socialActivityId, liked) }
    }

    fun shareLink(activity: FlipboardActivity, target: ValidSectionLink, navFrom: String, filter: UsageEvent.Filter?, shareUrl: String?) =
        activity.startActivity(IntentShareActivity.createIntent(activity, listOfNotNull(target.title, shareUrl).joinToString(" ")))

    fun shareItem(activity: FlipboardActivity, target: FeedItem, section: Section?, navFrom: String, filter: UsageEvent.Filter?, shareUrl: String?,
                  shareText: String?, origin: String?) =
        activity.startActivity(IntentShareActivity.createIntent(activity, listOfNotNull(shareText ?: target.strippedTitle, shareUrl ?: target.sourceURL).joinToString(" ")))
}
