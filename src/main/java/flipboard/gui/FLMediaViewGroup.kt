package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.model.Image

/** Shows an item's images: a placeholder standing for the first, which is named as its description. */
class FLMediaViewGroup(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    @Suppress("UNUSED_PARAMETER")
    fun setImages(images: List<Image>, width: Int?, height: Int?) {
        setBackgroundResource(R.drawable.item_placeholder_white)
        contentDescription = images.firstOrNull()?.getLargestAvailableUrl()
    }
}
