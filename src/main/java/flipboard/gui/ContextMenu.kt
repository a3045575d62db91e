package flipboard.gui

import android.content.Context
import android.view.View
import android.widget.PopupMenu

/** A pop-up menu at [anchor]; each entry's listener is called with the anchor. */
class ContextMenu(context: Context, private val anchor: View) {
    private val popup = PopupMenu(context, anchor)

    fun addItem(title: Int, onClick: View.OnClickListener) {
        popup.menu.add(title).setOnMenuItemClickListener { onClick.onClick(anchor); true }
    }

    fun show() = popup.show()
}
