@file:Suppress("UNUSED_PARAMETER")

package flipboard.gui.section

import android.app.Activity
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.content.Context
import android.net.Uri
import android.view.View
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.EventBus
import launcher.ItemIntentFactory

/** Where an item action happens: the screen, the section, where the user came from. */
class ActionContext(val activity: FlipboardActivity, val section: Section?, val navFrom: String, val filter: UsageEvent.Filter? = null,
                    val origin: String? = null, val tabName: String? = null)

sealed class SectionInfo {
    /** An item to open, with where it sits among the section's and how its page shows it. */
    class Item(val item: FeedItem, view: View?, showHeader: Boolean = false, showActions: Boolean = false, showFooter: Boolean = false,
               val index: Int = 0, val isPromoted: Boolean = false, val isFirst: Boolean = false, val isLast: Boolean = false,
               val forceFlip: Boolean = false, val showAds: Boolean = false, val fromSearch: Boolean = false) : SectionInfo() {
        val itemId get() = item.id
    }
}

sealed class FlipInfo {
    /** Flips [view], the item as shown, with [text]; [sourceName] is the service flipped from. */
    class Item(val view: FeedItem, text: String? = null, val topicName: String? = null, val sourceName: String? = null,
               val clearTop: Boolean = false, val showTitle: Boolean = true, val animate: Boolean = false) : FlipInfo()
    class Link(val target: ValidSectionLink, val animate: Boolean = false) : FlipInfo()
    class Magazine(val target: ValidSectionLink) : FlipInfo()
}

sealed class CommentInfo {
    /** [hasPreview] lets the sheet take a reply; [isHighlighted] shows it compact. */
    class Item(val item: FeedItem, val isHighlighted: Boolean = false, val hasPreview: Boolean = true, val showKeyboard: Boolean = false) : CommentInfo()
}

sealed class ShareInfo {
    class Link(val target: ValidSectionLink, val shareUrl: String?) : ShareInfo()
    class Item(val target: FeedItem, val shareUrl: String?, val shareText: String?) : ShareInfo()
}

class MastodonBoostInfo(val feedItem: FeedItem)

/** The holder's view under the name the dispatcher reads. */
val SectionItemViewHolder.view get() = itemView

/** Opening an item from [activity]'s page of [section]. */
class ItemNavigation(val activity: Activity, val section: Section, val navFrom: String, val filter: UsageEvent.Filter? = null)

object ContentRequest {
    class ContentRequestOptions(val item: FeedItem, showDetail: Boolean = false)
}

object LayoutItemOpener {
    fun open(navigation: ItemNavigation, options: ContentRequest.ContentRequestOptions) =
        openSectionItem(navigation, SectionInfo.Item(options.item, null))

    fun openSectionItem(navigation: ItemNavigation, info: SectionInfo) = ActionDispatcher.openSectionItem(
        ActionContext(navigation.activity as FlipboardActivity, navigation.section, navigation.navFrom, navigation.filter, navigation.navFrom), info)
}

object ItemLauncher {
    /** Opens the item screen on [itemId]; [origin] is reported as where it was opened from. */
    fun openItem(activity: FlipboardActivity, itemId: String?, index: Int, section: Section, isPromoted: Boolean, isFirst: Boolean, isLast: Boolean,
                 forceFlip: Boolean, showAds: Boolean, fromSearch: Boolean, tabName: String?, origin: String?, filter: UsageEvent.Filter?) {
        activity.startActivity(ItemIntentFactory.createItemIntent(activity, itemId, section.sectionId, origin.orEmpty(), false, filter))
    }
}

class ViewTimeEvent(sectionId: String, val elapsed: Long)

/** How long items were viewed, for whoever subscribes. */
object ViewTimeEvents {
    val bus = EventBus<ViewTimeEvent>()
}

fun EventBus<ViewTimeEvent>.track(event: ViewTimeEvent) = post(event)

object AttributionFormatter {
    /** Who the item is by: its author, else its source's host, in [color]. */
    fun buildAttribution(context: Context, section: Section, item: FeedItem, color: Int, showAuthor: Boolean, showSource: Boolean, showTime: Boolean): CharSequence? {
        val text = item.authorDisplayName ?: item.sourceURL?.let { Uri.parse(it).host } ?: return null
        return SpannableString(text).apply { setSpan(ForegroundColorSpan(color), 0, length, 0) }
    }
}
