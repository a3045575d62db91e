/*
 * Displays one video feed item inside a constraint layout built from the video item layout. bind
 * fills the media image, stripped title, attribution line and formatted duration from a FeedItem,
 * then wires the overflow button. bind must succeed before getItem is called, because the item
 * field is set only there. A tap on overflow opens the item through LayoutItemOpener with header,
 * actions and footer enabled.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import extensions.ViewExtensions
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.section.AttributionFormatter
import flipboard.gui.section.ItemNavigation
import flipboard.gui.section.LayoutItemOpener
import flipboard.gui.section.SectionInfo
import flipboard.model.FeedItem
import flipboard.service.Section
import lookups.ViewLookup
import resources.R

class VideoItemView(context: Context) : ConstraintLayout(context), SectionItemView {
    /**
     * inflatedRoot is this view, as inflating into a root returns it. Needs margin layout params from
     * the parent, else the cast fails.
     */
    override fun setTopMargin(topMargin: Int): Boolean {
        val layoutParams = inflatedRoot.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = topMargin
        return true
    }

    /**
     * Inflating with this as the root attaches the layout's children to this view, so the
     * findViewById calls below can find them; they must stay after this line, since property
     * initializers run in order.
     */
    private val inflatedRoot: View = LayoutInflater.from(context).inflate(R.layout.item_video, this)
    private val mediaView: FLMediaViewGroup = this.findViewById(R.id.item_video_media)
    private val titleView: TextView = this.findViewById(R.id.item_video_title)
    private val publisherView: TextView = this.findViewById(R.id.item_video_publisher_attribution)
    private val durationView: TextView = this.findViewById(R.id.item_video_playback_duration)
    private val overflowButton: ImageView = this.findViewById(R.id.item_video_overflow_menu)

    /**
     * Assigned only in bind, so calling getItem before a bind that got past the null checks throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var videoItem: FeedItem

    override fun bind(section: Section?, currentSection: Section?, item: FeedItem?) {
        // Returns before touching any view, so a null current section or item leaves previously
        // bound content on screen.
        currentSection ?: return
        item ?: return
        videoItem = item
        val image = videoItem.availableImage
        if (image != null) {
            // Nothing here clears the media view when the item has no image.
            mediaView.setImages(listOf(image), null, null)
        }
        ViewExtensions.bindText(titleView, videoItem.strippedTitle)
        val attribution: CharSequence? = AttributionFormatter.buildAttribution(
            context,
            currentSection,
            item,
            ViewExtensions.colorFromAttribute(context, R.attr.attributionColor),
            true,
            true,
            true,
        )
        ViewExtensions.bindText(publisherView, attribution)

        // Non-positive durations are not shown.
        val duration = videoItem.duration.takeIf { it.toLong() > 0L }
        val durationText =
            if (duration != null) {
                // formatElapsedTime reads its argument as seconds, so 125 becomes "2:05" and 3725
                // becomes "1:02:05".
                DateUtils.formatElapsedTime(duration.toLong())
            } else {
                null
            }
        ViewExtensions.bindText(durationView, durationText)
        // The listener captures the section and item from this bind and replaces any listener set
        // by an earlier bind.
        overflowButton.setOnClickListener { v -> onOverflowClicked(this, currentSection, item, v) }
    }

    override fun getItem(): FeedItem = videoItem
    override fun getView(): VideoItemView = this
    override fun isDismissible(): Boolean = false

    private fun onOverflowClicked(videoView: VideoItemView, section: Section, item: FeedItem, v: View) {
        // The navigation context comes from the activity hosting this view, and the view itself is
        // passed along with the item.
        LayoutItemOpener.openSectionItem(
            ItemNavigation(ViewLookup.activityOf(videoView), section, "layout"),
            SectionInfo.Item(item, videoView.getView(), showHeader = true, showActions = true, showFooter = true)
        )
    }
}
