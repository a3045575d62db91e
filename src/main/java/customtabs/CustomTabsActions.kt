/*
 * Builds the secondary toolbar and overflow menu entries for a Custom Tab and turns taps on them
 * into ActionType callbacks. attach stores the action states and listener in this singleton and
 * installs a RemoteViews toolbar whose button clicks broadcast to CustomTabsReceiver, while
 * addActions adds menu items whose broadcasts carry an action id extra. onActionClicked takes
 * either a clicked view id or a menu action id, picks the ActionType, toggles the like selection
 * if needed, calls the listener and then rebuilds the toolbar through the weakly held session.
 * attach must run before onActionClicked, because coreActionStates is lateinit and
 * buildRemoteViews reads it.
 */
package customtabs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.graphics.drawable.toBitmap
import com.flipboard.customTabs.CustomTabsReceiver
import flipboard.gui.likeActionString
import flipboard.gui.section.ActionType
import flipboard.gui.section.CoreAction
import flipboard.gui.section.CoreActionStates
import flipboard.gui.section.CoreActions
import flipboard.gui.section.CoreActionsConfiguration
import flipboard.service.FlipboardManager
import java.lang.ref.WeakReference
import resources.Colors
import resources.Ids
import resources.Layouts
import resources.Strings
import util.getColorCompat
import util.getDrawableCompat
import util.pendingIntentFlags
import util.tinted

object CustomTabsActions {
    /**
     * Views that Custom Tabs makes clickable with the toolbar PendingIntent; the same array is
     * passed on attach and on every rebuild, so a new button needs its id here as well as in the
     * layout.
     */
    private val actionIconIds = intArrayOf(
        Ids.likeButton,
        Ids.commentButton,
        Ids.flipButton,
        Ids.shareButton,
    )
    /**
     * Reading this before attach throws UninitializedPropertyAccessException; a later attach
     * replaces it for every later click.
     */
    private lateinit var coreActionStates: CoreActionStates
    private var showLabels = false
    private var showCounts = false
    private var actionListener: ((ActionType, Boolean) -> Unit)? = null

    /**
     * Held weakly so this singleton does not keep the session alive; once it is cleared, or a null
     * session was passed, clicks still reach the listener but the toolbar is not redrawn.
     */
    private var sessionRef: WeakReference<CustomTabsSession?>? = null

    /**
     * Overwrites the shared state each time, so the most recent attach decides what later clicks
     * report; returns the same builder for chaining.
     */
    fun attach(
        builder: CustomTabsIntent.Builder,
        context: Context,
        session: CustomTabsSession?,
        coreActionStates: CoreActionStates,
        showLabels: Boolean,
        showCounts: Boolean,
        actionListener: ((ActionType, Boolean) -> Unit)?,
    ): CustomTabsIntent.Builder {
        CustomTabsActions.coreActionStates = coreActionStates
        CustomTabsActions.showLabels = showLabels
        CustomTabsActions.showCounts = showCounts
        CustomTabsActions.actionListener = actionListener

        builder.setSecondaryToolbarViews(
            buildRemoteViews(context),
            actionIconIds,
            createToolbarPendingIntent(context),
        )
        this.sessionRef = WeakReference(session)

        return builder
    }

    /**
     * Adds Like, Comment, Flip and Share, plus a fifth item only for MASTODON or EXTERNAL. Each
     * item gets its own request code because PendingIntents whose intents differ only in extras
     * would otherwise be treated as the same one; 559 is shared safely since only one of the last
     * two is ever added.
     */
    fun addActions(
        builder: CustomTabsIntent.Builder,
        context: Context,
        serviceId: String?,
        coreActionsConfiguration: CoreActionsConfiguration,
    ): CustomTabsIntent.Builder {
        // Add menu items.
        builder.addMenuItem(
            likeActionString(context, FlipboardManager.instance.getConfigService(serviceId))
                .replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() },
            createMenuItemPendingIntent(
                context,
                555,
                ActionId.Like.id,
            ),
        )

        builder.addMenuItem(
            context.getString(Strings.comment),
            createMenuItemPendingIntent(
                context,
                556,
                ActionId.Comment.id,
            ),
        )

        builder.addMenuItem(
            context.getString(Strings.flip),
            createMenuItemPendingIntent(
                context,
                557,
                ActionId.Flip.id,
            ),
        )

        builder.addMenuItem(
            context.getString(Strings.share),
            createMenuItemPendingIntent(
                context,
                558,
                ActionId.Share.id,
            ),
        )

        if (coreActionsConfiguration == CoreActionsConfiguration.MASTODON) {
            builder.addMenuItem(
                context.getString(Strings.boost),
                createMenuItemPendingIntent(
                    context,
                    559,
                    ActionId.MastodonBoost.id,
                ),
            )
        } else if (coreActionsConfiguration == CoreActionsConfiguration.EXTERNAL) {
            builder.addMenuItem(
                context.getString(Strings.externalRepost),
                createMenuItemPendingIntent(
                    context,
                    559,
                    ActionId.ExternalShare.id,
                ),
            )
        }

        return builder
    }

    /**
     * viewId comes from a toolbar click and actionId from a menu item; the first matching branch
     * wins, and input that matches nothing just refreshes the toolbar.
     */
    fun onActionClicked(
        context: Context,
        viewId: Int,
        actionId: String?,
    ) {
        when {
            viewId == Ids.likeButton || actionId == ActionId.Like.id -> {
                val actionType = when (coreActionStates.configuration) {
                    CoreActionsConfiguration.MASTODON -> CoreActions.mastodonLike.actionType
                    CoreActionsConfiguration.FLIPBOARD, CoreActionsConfiguration.EXTERNAL -> CoreActions.like.actionType
                }
                // Toggled before the listener runs so the rebuild below already shows the new
                // icon; the like count is left unchanged here.
                coreActionStates.likeState.isSelected = !coreActionStates.likeState.isSelected
                actionListener?.invoke(actionType, false)
            }

            viewId == Ids.commentButton || actionId == ActionId.Comment.id -> {
                actionListener?.invoke(ActionType.COMMENT, false)
            }

            viewId == Ids.flipButton || actionId == ActionId.Flip.id -> {
                actionListener?.invoke(ActionType.FLIP, false)
            }

            // The toolbar share button maps to a configuration-specific share, whereas the Share
            // menu item below always reports plain SHARE.
            viewId == Ids.shareButton -> {
                val actionType = when (coreActionStates.configuration) {
                    CoreActionsConfiguration.MASTODON -> CoreActions.mastodonShare.actionType
                    CoreActionsConfiguration.FLIPBOARD -> CoreActions.flipboardShare.actionType
                    CoreActionsConfiguration.EXTERNAL -> CoreActions.externalShare.actionType
                }
                actionListener?.invoke(actionType, false)
            }

            actionId == ActionId.Share.id -> {
                actionListener?.invoke(ActionType.SHARE, false)
            }

            actionId == ActionId.ExternalShare.id -> {
                actionListener?.invoke(ActionType.EXTERNAL_REPOST, false)
            }

            actionId == ActionId.MastodonBoost.id -> {
                actionListener?.invoke(ActionType.MASTODON_BOOST, false)
            }
        }

        // Rebuilds the whole toolbar from the current states and re-sends it, so a new like state
        // or changed counts become visible without reopening the tab.
        sessionRef?.get()?.setSecondaryToolbarViews(
            buildRemoteViews(context),
            actionIconIds,
            createToolbarPendingIntent(context),
        )
    }

    /**
     * A fixed request code with FLAG_UPDATE_CURRENT lets every rebuild reuse one PendingIntent; it
     * carries no action extra, so the receiver tells buttons apart only by the clicked view id
     * that Custom Tabs adds when sending it.
     */
    private fun createToolbarPendingIntent(context: Context): PendingIntent {
        return PendingIntent.getBroadcast(
            context.applicationContext,
            8765309,
            Intent(context.applicationContext, CustomTabsReceiver::class.java),
            pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, true),
        )
    }

    private fun createMenuItemPendingIntent(
        context: Context,
        requestCode: Int,
        actionId: String,
    ): PendingIntent {
        return PendingIntent.getBroadcast(
            context.applicationContext,
            requestCode,
            Intent(context.applicationContext, CustomTabsReceiver::class.java).apply {
                // The extra carries one of the ActionId strings, which onActionClicked later
                // matches against its actionId argument.
                putExtra(
                    "extra_menu_item_action",
                    actionId,
                )
            },
            pendingIntentFlags(0, false),
        )
    }

    /**
     * Creates a fresh RemoteViews on each call, so nothing set by an earlier build carries over;
     * every icon and count is set again from coreActionStates.
     */
    private fun buildRemoteViews(context: Context): RemoteViews {
        val remoteViews = RemoteViews(
            context.packageName,
            Layouts.customTabsToolbar
        )

        var likeAction: CoreAction = when (coreActionStates.configuration) {
            CoreActionsConfiguration.MASTODON -> CoreActions.mastodonLike
            CoreActionsConfiguration.FLIPBOARD, CoreActionsConfiguration.EXTERNAL -> CoreActions.like
        }

        // A selected action uses its own icon, or its regular icon tinted when it has none; an
        // unselected action shows its regular icon untinted.
        val showSelectedLikeIcon = likeAction.hasSelectedIcon && coreActionStates.likeState.isSelected
        if (showSelectedLikeIcon) {
            remoteViews.setImageViewResource(
                Ids.likeButton,
                likeAction.selectedIconResId,
            )
        } else {
            val selectedColor = Colors.actionSelected
            // Falls back to the regular icon, tinted with Colors.actionSelected when liked, and
            // sends it as a bitmap because a tint cannot be applied through a resource id.
            val drawable = getDrawableCompat(context, likeAction.iconResId)
            remoteViews.setImageViewBitmap(
                Ids.likeButton,
                (if (coreActionStates.likeState.isSelected) drawable.tinted(getColorCompat(context, selectedColor)) else drawable).toBitmap()
            )
        }

        // Show the count unless it is zero and the action hides a zero count
        val likeCount = coreActionStates.likeState.count
        // With INVISIBLE_IF_ZERO a count of 0 sets no text, leaving whatever the layout declares,
        // while a count of 3 shows "3"; any other visibility always shows the number, including
        // "0".
        if (likeAction.countVisibility != CoreAction.Visibility.INVISIBLE_IF_ZERO || likeCount != 0) {
            remoteViews.setTextViewText(
                Ids.likeCount,
                coreActionStates.likeState.count.toString(),
            )
        }

        // Comment and flip always use their plain icons, since neither has a selected state here.
        remoteViews.setImageViewResource(
            Ids.commentButton,
            CoreActions.comment.iconResId
        )

        val commentCount = coreActionStates.commentState.count
        if (CoreActions.comment.countVisibility != CoreAction.Visibility.INVISIBLE_IF_ZERO || commentCount != 0) {
            remoteViews.setTextViewText(
                Ids.commentCount,
                coreActionStates.commentState.count.toString(),
            )
        }

        remoteViews.setImageViewResource(
            Ids.flipButton,
            CoreActions.flip.iconResId,
        )

        val flipCount = coreActionStates.flipState.count
        if (CoreActions.flip.countVisibility != CoreAction.Visibility.INVISIBLE_IF_ZERO || flipCount != 0) {
            remoteViews.setTextViewText(
                Ids.flipCount,
                coreActionStates.flipState.count.toString(),
            )
        }

        // Chosen by the same configuration switch as the share branch in onActionClicked, so the
        // icon matches the action that is reported.
        val iconRepresentingSharingOptions = when (coreActionStates.configuration) {
            CoreActionsConfiguration.MASTODON -> CoreActions.mastodonShare.iconResId
            CoreActionsConfiguration.FLIPBOARD -> CoreActions.flipboardShare.iconResId
            CoreActionsConfiguration.EXTERNAL -> CoreActions.externalShare.iconResId
        }
        remoteViews.setImageViewResource(
            Ids.shareButton,
            iconRepresentingSharingOptions,
        )

        return remoteViews
    }

    /**
     * Strings sent as the menu item extra and compared in onActionClicked; they must stay unique,
     * or one menu item would trigger another's branch.
     */
    private enum class ActionId(val id: String) {
        Like("action_like"),
        Comment("action_comment"),
        Flip("action_flip"),
        Share("action_share"),
        ExternalShare("action_external_share"),
        MastodonBoost("action_mastodon_boost"),
    }
}
