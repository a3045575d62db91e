package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

/** The app's button. */
class FLButton(context: Context, attrs: AttributeSet? = null) : Button(context, attrs)
