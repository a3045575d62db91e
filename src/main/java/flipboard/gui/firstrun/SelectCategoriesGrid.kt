/*
 * Builds the first-run category grid one tile at a time from each section, its starting choice and
 * a click listener.
 */
package flipboard.gui.firstrun

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.GridLayout
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.model.TocSection

/** The first-run categories, two tiles a row; a tile's tag is its section, its selected state the choice. */
class SelectCategoriesGrid(context: Context, attrs: AttributeSet? = null) : GridLayout(context, attrs) {
    fun addCategoryTile(section: TocSection, selected: Boolean, onClick: View.OnClickListener) {
        addView(FLTextView(context).apply {
            text = section.title
            // The tag carries the section so a shared listener can tell which tile was clicked;
            // the tile never changes isSelected itself, so any toggling is left to the listener.
            tag = section
            isSelected = selected
            setBackgroundResource(R.drawable.category_tile)
            // The text color comes from a ColorStateList, so it follows the tile's selected state.
            setTextColor(resources.getColorStateList(R.color.category_tile_text, null))
            // One dimension resource pads all four sides equally.
            val padding = resources.getDimensionPixelSize(R.dimen.tile_padding)
            setPadding(padding, padding, padding, padding)
            setOnClickListener(onClick)
        })
    }
}
