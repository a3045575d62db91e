/*
 * Reads the board's grid size from integer resources and the brand-safety flag from a manager
 * setting whose default is a resource.
 */
package flipboard.gui.board

import flipboard.app.R
import flipboard.service.FlipboardManager

/** The board's grid and its brand-safety setting. */
object BoardUtil {
    fun columns() = FlipboardManager.instance.resources.getInteger(R.integer.board_columns)

    fun rows() = FlipboardManager.instance.resources.getInteger(R.integer.board_rows)

    fun isBrandSafetyEnabled() = FlipboardManager.instance.setting("brand_safety_enabled", R.bool.brand_safety_enabled)
}
