package features

import flipboard.app.R
import flipboard.service.FlipboardManager

object FeatureToggles {
    /** Promoted items open in a custom tab (a setting). */
    fun isPromotedItemLaunchingEnabled() = FlipboardManager.instance.setting("promoted_item_launching", R.bool.promoted_item_launching)
}
