package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/** The app's image view. */
open class FLChameleonImageView(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs)
