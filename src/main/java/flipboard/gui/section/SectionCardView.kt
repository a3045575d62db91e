/*
 * Shows one section as a card in the home carousel and opens the matching screen when its cover is
 * tapped. init inflates the layout and hides both the badge and the cover, so nothing shows until
 * bind runs. bind then sets the click handler, decides the visible and actionable flags, and picks
 * the cover image from the actionable flag. The actionable flag also gates impression tracking in
 * onVisibilityChanged.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import ek.Trackable
import flipboard.gui.ContextMenu
import flipboard.gui.FLChameleonImageView
import flipboard.gui.board.BoardLauncher
import flipboard.gui.board.CoverLauncher
import flipboard.gui.board.MagazineLauncher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import lk.ImpressionTracker
import lk.ViewHelper
import resources.R

/**
 * A card view for a section in a carousel.
 */
class SectionCardView constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), Trackable {
    private val iconView: ImageView
    private val coverImage: FLChameleonImageView
    private var isVisible = false
    private var isActionable = false
    /**
     * Section kinds are checked in a fixed order and the first match wins: magazine, cover,
     * user/search/topic, then dynamic feed. Any other section ignores the tap, and a magazine with
     * no matching entry in the section manager does nothing.
     */
    private fun onCarouselClick(section: Section, cardView: View, anchor: View) {
        if (section.isMagazine()) {
            val magazine = FlipboardManager.instance.sectionManager().findMagazine(section.metadata().magazineTarget)
            if (magazine != null) {
                val activity = ViewHelper.activityOf(cardView)
                MagazineLauncher.openOverflow(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
            }
        } else if (section.isCover()) {
            val activity = ViewHelper.activityOf(cardView)
            CoverLauncher.openCover(activity, section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if (section.isUserSection || section.isSearchSection || section.isTopicSection) {
            BoardLauncher.showBoard(ViewHelper.activityOf(cardView), section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if (section.metadata().dynamicFeed) {
            val contextMenu = ContextMenu(context, anchor)
            // Dynamic feeds get a context menu anchored at the tapped view with a single profile
            // entry.
            contextMenu.addItem(R.string.context_menu_overflow_view_profile_id, onClick = DynamicFeedMenuListener(section))
            contextMenu.show()
        }
    }

    fun bind(section: Section, showIcon: Boolean) {
        // assign click handler
        coverImage.setOnClickListener { view -> onCarouselClick(section, this@SectionCardView, view) }

        // Hidden sections are not shown here, unless they are dynamic feeds or subscribed.
        isVisible = !section.isHidden || section.metadata().dynamicFeed || FlipboardManager.instance.sectionManager().isSubscribed(section)
        // && binds tighter than ||, so this reads user or search or (topic and not cover). A topic
        // section that is a cover is not actionable, while a user section is actionable even if it
        // is a cover.
        isActionable = section.isUserSection || section.isSearchSection || section.isTopicSection && !section.isCover()
        if (isActionable) {
            coverImage.setImageResource(R.drawable.flipboard)
            coverImage.setBackgroundResource(R.drawable.item_placeholder_white)
        } else {
            coverImage.setImageResource(R.drawable.toc_white)
            coverImage.background = null
        }
        // The badge shows only for user sections, and only when the caller asks for icons.
        iconView.visibility = if (showIcon && section.isUserSection) VISIBLE else GONE
        coverImage.visibility = if (isVisible) VISIBLE else GONE
    }

    override fun onVisibilityChanged(impressed: Boolean): Boolean {
        // Impressions are recorded only for actionable cards, and the impressed flag is returned
        // unchanged.
        if (impressed && isActionable) {
            ImpressionTracker.trackImpression(ViewHelper.activityOf(this), coverImage)
        }
        return impressed
    }

    init {
        inflate(context, R.layout.home_carousel_card, this)
        iconView = findViewById(R.id.service_badge)
        iconView.visibility = GONE
        coverImage = findViewById(R.id.load_more_album)
        coverImage.visibility = GONE
    }
}
