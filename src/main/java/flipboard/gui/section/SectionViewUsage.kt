/*
 * Holds one usage key, created once from the name "section_view_fragment".
 */
package flipboard.gui.section

import flipboard.util.UsageKey

val sectionViewUsage: UsageKey = UsageKey.create("section_view_fragment")
