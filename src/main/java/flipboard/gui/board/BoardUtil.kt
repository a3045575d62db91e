package flipboard.gui.board

import flipboard.app.R
import flipboard.service.FlipboardManager

/** The board's grid and its brand-safety setting. */
object BoardUtil {
    fun columns() = FlipboardManager.instance.resources.getInteger(R.integer.board_columns)

    fun rows() = FlipboardManager.instance.resources.getInteger(R.integer.board_rows)

    fun isBrandSafetyEnabled() = FlipboardManager.instance.run {
        sharedPreferences.getBoolean("brand_safety_enabled", resources.getBoolean(R.bool.brand_safety_enabled))
    }
}
