package promoted

import flipboard.app.R
import flipboard.service.FlipboardManager

class PromotedItemLauncher {
    companion object {
        /** The setting that sends comments to CommentsActivity instead of the Compose sheet. */
        fun isEnabled(): Boolean = FlipboardManager.instance.setting("promoted_item_launcher", R.bool.promoted_item_launcher)
    }
}
