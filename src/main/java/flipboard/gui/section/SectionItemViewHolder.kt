/*
 * Holds a section item's view; the feed subtype also carries its FeedItem.
 */
package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

sealed class SectionItemViewHolder(val itemView: View) {

    class FeedItemViewHolder(val item: FeedItem, itemView: View) : SectionItemViewHolder(itemView)

}
