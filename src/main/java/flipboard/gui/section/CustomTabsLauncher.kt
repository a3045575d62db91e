/*
 * Opens a promoted item's landing page in a Custom Tab that offers the app's like, comment, flip,
 * share, repost and boost actions. openItemWithCommentary first installs a view listener on the
 * activity that reports item enter and view-time events, using the shared viewStartTime to measure
 * the visit. It then fills CoreActionStates from the item's commentary counts and flags and builds
 * the CustomTabsIntent. The intent goes to CustomTabsActions with a callback that turns each
 * tapped action into an ActionDispatcher call or a share activity. Finally the intent, link and
 * share text are handed to CustomTabsOpener.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import dk.Utils
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.ItemTitles
import flipboard.service.Section
import flipboard.social.IntentShareActivity
import flipboard.toolbox.usage.UsageEvent
import kk.UsageTracker
import lk.CustomTabsOpener
import customtabs.CustomTabsActions
import mk.ShareTextBuilder
import n6.PromotedItem
import resources.R

/*
 * [CustomTabsLauncher] attempts to load a landing page in the CustomTabs browser associated with a given [PromotedItem].
 */
object CustomTabsLauncher {

    /**
     * Set by onEnter and read by onExit, and null until the first onEnter. Because it lives on the
     * object, every open shares it, so a later onEnter overwrites the start time of an earlier
     * one.
     */
    @JvmStatic
    var viewStartTime: Long? = null

    /**
     * Renders a drawable resource at its intrinsic size into a new ARGB_8888 bitmap, because
     * setCloseButtonIcon takes a Bitmap.
     */
    private fun drawableToBitmap(context: Context, drawableId: Int): Bitmap {
        val drawable = Utils.loadDrawable(context, drawableId)
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // Bounds match the bitmap, so the drawable fills it exactly.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    fun openItemWithCommentary(
        item: PromotedItem<FeedItem>,
        section: Section,
        activity: FlipboardActivity,
        launchedByFlipboard: Boolean,
        view: View?,
        navFrom: String,
        filter: UsageEvent.Filter?
    ) {
        // Track entering and leaving the item while the custom tab shows it
        activity.viewListener = object : FlipboardActivity.ViewListener {

            override fun onEnter() {
                viewStartTime = SystemClock.elapsedRealtime()
                val usageEvent = UsageTracker.createEvent(
                    UsageEvent.EventCategory.item,
                    UsageEvent.EventAction.enter,
                    section,
                    item.feedItem(), null
                )
                // The event target is the item's topic tag, or null when the item has no topic
                // section link. The filter is added only when one was given.
                usageEvent.set(UsageEvent.CommonEventData.target_id, item.feedItem().topicSectionLink?.topicTag)
                usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)

                filter?.let { usageEvent.set(UsageEvent.CommonEventData.filter, it) }
                usageEvent.submit(true)
            }

            override fun onExit() {
                // Time elapsed since the last onEnter, or 0 when no start was recorded. For
                // example, onEnter at 10,000 ms and onExit at 13,500 ms gives 3,500, which is sent
                // both on the view time bus and as time_spent.
                val elapsed = viewStartTime?.let { SystemClock.elapsedRealtime() - it } ?: 0L

                ViewTimeEvents.bus.track(ViewTimeEvent(section.sectionId(), elapsed))

                val usageEvent = UsageTracker.createEvent(
                    category = UsageEvent.EventCategory.item,
                    action = UsageEvent.EventAction.viewed,
                    section = section,
                    item = item.feedItem(),
                    origin = null
                )
                usageEvent.set(UsageEvent.CommonEventData.time_spent, elapsed)
                usageEvent.submit()
            }
        }

        // Configure the action states from the item and its commentary
        val coreActionStates = CoreActionStates()
        // The configuration is named after the item's short title, falling back to "flipboard"
        // when the item has none.
        coreActionStates.setConfiguration(
            CoreActionsConfiguration.create(ItemTitles.shortTitleOf(item.feedItem()) ?: "flipboard")
        )
        val sectionIsMine = section.isOwnSection
        val commentary = item.feedItem().commentary
        // For a section the user owns, counts are computed with sectionIsMine and the like and
        // share actions are hidden. Comments stay enabled for every item.
        coreActionStates.likes().count = commentary.likeCount(sectionIsMine)
        coreActionStates.comments().count = commentary.commentCount()
        coreActionStates.shares().count = commentary.shareCount(sectionIsMine)
        coreActionStates.likes().isSelected = item.feedItem().isLiked
        // Liking needs both an item that accepts likes and liking not being disabled in the
        // section manager.
        coreActionStates.likes().isEnabled =
            item.feedItem().isLikeable && !FlipboardManager.instance.sectionManager().isLikingDisabled
        coreActionStates.likes().isVisible = !sectionIsMine
        coreActionStates.comments().isEnabled = true
        coreActionStates.shares().isEnabled = item.feedItem().canShareLink
        coreActionStates.shares().isVisible = !sectionIsMine
        coreActionStates.links().isEnabled = item.feedItem().canShareUrl()

        // Begin building the CustomTabsIntent
        val customTabsIntentBuilder = CustomTabsIntent.Builder(activity.customTabsSession())

        // Custom enter and exit animations are applied only when extra actions are enabled.
        if (FlipboardManager.instance.isExtraActionsEnabled) {
            customTabsIntentBuilder.setStartAnimations(
                activity, R.anim.tab_start_enter, R.anim.tab_start_exit
            )
            customTabsIntentBuilder.setExitAnimations(
                activity,
                R.anim.tab_exit_enter,
                R.anim.tab_exit_exit
            )
        }

        // Show the CustomTabs title
        customTabsIntentBuilder.setShowTitle(true)

        // Turn the share state off
        customTabsIntentBuilder.setShareState(
            CustomTabsIntent.SHARE_STATE_OFF
        )

        // Set the default toolbar color
        customTabsIntentBuilder
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(0)
                    .build()
            )

        // Create and attach close button
        val closeIcon = drawableToBitmap(activity, R.drawable.ic_arrow_back)
        customTabsIntentBuilder.setCloseButtonIcon(closeIcon)

        // addActions returns the builder to use next, so attach works on its result rather than on
        // the first builder.
        val customTabsIntentBuilder2 = CustomTabsActions.addActions(
            customTabsIntentBuilder,
            activity,
            item.feedItem().service,
            coreActionStates.configuration()
        )
        // The trailing lambda receives each action tapped in the tab. A new ActionContext is built
        // per tap from the activity, section and navFrom.
        val customTabsIntent = CustomTabsActions.attach(
            customTabsIntentBuilder2,
            activity,
            activity.customTabsSession(),
            coreActionStates,
            FlipboardManager.instance.isDarkTheme,
            true
        ) { actionType, _ ->
            val actionContext = ActionContext(activity, section, navFrom)
            when (actionType) {
                ActionType.LIKE -> {
                    // Wraps the item and the launching view in a FeedItemViewHolder, the only
                    // subtype likeItem acts on.
                    ActionDispatcher.likeItem(actionContext, SectionItemViewHolder.FeedItemViewHolder(item.feedItem(), view!!))
                }
                ActionType.COMMENT -> {
                    // Passes true so the comments screen is also given the caller's keyboard flag
                    // set.
                    ActionDispatcher.openComment(actionContext, CommentInfo.Item(item.feedItem()), true)
                }
                ActionType.FLIP -> {
                    ActionDispatcher.dispatchFlipInfo(actionContext, FlipInfo.Item(item.feedItem(), topicName = item.feedItem().topicName))
                }
                ActionType.SHARE -> {
                    // Share skips dispatchShareInfo and starts IntentShareActivity directly for
                    // the promoted item.
                    activity.startActivity(IntentShareActivity.createIntent(activity, section, item, navFrom))
                }
                ActionType.EXTERNAL_REPOST -> {
                    // Unlike FLIP, the repost carries the promoted item's share text.
                    ActionDispatcher.dispatchFlipInfo(actionContext, FlipInfo.Item(item.feedItem(), text = item.shareText(), topicName = item.feedItem().topicName))
                }
                ActionType.MASTODON_BOOST -> {
                    ActionDispatcher.boostOnMastodon(actionContext, MastodonBoostInfo(item.feedItem()))
                }
                else -> {}
            }
        }
            .build()

        // Determine share text
        val shareText = ShareTextBuilder.buildShareText(item)

        // Uri of the item's landing page
        val itemLink: Uri = Uri.parse(item.url)

        // The trailing lambda opens the item through SectionItemLauncher's dispatch with the same
        // arguments (openItem would send a promoted item back here); CustomTabsOpener decides when
        // it runs.
        CustomTabsOpener.openCustomTab(activity, customTabsIntent, itemLink, shareText) { _, _ -> dispatchItem(item, section, null, activity, launchedByFlipboard, view, navFrom) }
    }

}
