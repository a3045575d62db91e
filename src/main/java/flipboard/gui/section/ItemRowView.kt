/*
 * Builds a row that stays in step with the shared FeedItem. Taps go to the dispatcher's handler,
 * and refresh writes the fetched counts and liked flag back into the item. Every path ends in
 * render, which reads only item.commentary and item.isLiked, so the bar shows whatever the item
 * last holds. Refresh runs on attach and each time the window gains focus.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.async.observeOnMainThread
import flipboard.async.subscribeOnIo
import flipboard.model.FeedItem
import flipboard.service.ItemTitles
import flipboard.service.Section
import flipboard.service.SocialActivities
import resources.Ids
import resources.Layouts

/**
 * A section page's row for an item that is not a video: its title and an action bar (the custom
 * tab's toolbar layout) whose buttons go through [ActionDispatcher.createActionHandler]; a tap on
 * the like or flip count opens who liked or flipped it. The counts come from the item's social
 * activity, looked up again whenever the screen has the focus back (after a dialog or a sheet).
 */
class ItemRowView(activity: FlipboardActivity, section: Section, private val item: FeedItem) : LinearLayout(activity) {
    private val bar = LayoutInflater.from(activity).inflate(Layouts.customTabsToolbar, this, false)
    /**
     * This is chosen once per row. When CoreActionsConfiguration maps the item's short title (or
     * "flipboard" if it has none) to MASTODON, render uses the Mastodon like's icons and count
     * rule.
     */
    private val like = if (CoreActionsConfiguration.create(ItemTitles.shortTitleOf(item) ?: "flipboard") == CoreActionsConfiguration.MASTODON) {
        CoreActions.mastodonLike
    } else {
        CoreActions.like
    }
    private val handler = ActionDispatcher.createActionHandler(
        { ActionContext(activity, section, "section_item") },
        { SectionItemViewHolder.FeedItemViewHolder(item, this) },
        { CommentInfo.Item(item) },
        { FlipInfo.Item(item, topicName = item.topicName, sourceName = item.service) },
        { ShareInfo.Item(item, item.sourceURL, item.strippedTitle) },
        { FlipInfo.Item(item, text = item.strippedTitle, topicName = item.topicName) },
        { MastodonBoostInfo(item) })

    init {
        orientation = VERTICAL
        addView(TextView(activity).apply { text = item.strippedTitle ?: item.type })
        addView(bar)
        // The like icon is set in render instead, because it changes with isLiked.
        bar.findViewById<ImageView>(Ids.commentButton).setImageResource(CoreActions.comment.iconResId)
        bar.findViewById<ImageView>(Ids.flipButton).setImageResource(CoreActions.flip.iconResId)
        bar.findViewById<ImageView>(Ids.shareButton).setImageResource(CoreActions.flipboardShare.iconResId)
        // Both counts reuse their button's action type, and the Boolean tells the handler the tap
        // came from a count; commentCount gets no listener here.
        mapOf(Ids.likeButton to ActionType.LIKE, Ids.commentButton to ActionType.COMMENT, Ids.flipButton to ActionType.FLIP,
            Ids.shareButton to ActionType.SHARE, Ids.likeCount to ActionType.LIKE, Ids.flipCount to ActionType.FLIP).forEach { (id, type) ->
            bar.findViewById<View>(id).setOnClickListener {
                handler(type, id == Ids.likeCount || id == Ids.flipCount)
                // Redraws at once from the item as the handler left it, without waiting for a
                // refresh.
                render()
            }
        }
        render()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) refresh()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refresh()
    }

    private fun refresh() {
        // Fetched off the main thread and applied on it; an error is dropped, so the row keeps its
        // previous counts.
        SocialActivities.socialActivity(item.socialActivityId).subscribeOnIo().observeOnMainThread().subscribe({
            item.commentary = it
            item.isLiked = it.liked
            render()
        }, {})
    }

    private fun render() {
        bar.findViewById<ImageView>(Ids.likeButton).setImageResource(if (item.isLiked) like.selectedIconResId else like.iconResId)
        showCount(Ids.likeCount, item.commentary.likes, like)
        showCount(Ids.commentCount, item.commentary.comments, CoreActions.comment)
        showCount(Ids.flipCount, item.commentary.flips, CoreActions.flip)
    }

    private fun showCount(id: Int, count: Int, action: CoreAction) {
        // Under INVISIBLE_IF_ZERO a count of 0 shows blank; otherwise 0 shows "0" and 12 shows
        // "12".
        bar.findViewById<TextView>(id).text = if (count == 0 && action.countVisibility == CoreAction.Visibility.INVISIBLE_IF_ZERO) "" else count.toString()
    }
}
