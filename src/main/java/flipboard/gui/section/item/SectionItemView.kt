package flipboard.gui.section.item

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section

/** A view showing one item of a section's page. */
interface SectionItemView {
    fun bind(section: Section?, currentSection: Section?, item: FeedItem?)
    fun getItem(): FeedItem
    fun getView(): View
    fun setTopMargin(topMargin: Int): Boolean
    fun isDismissible(): Boolean
}
