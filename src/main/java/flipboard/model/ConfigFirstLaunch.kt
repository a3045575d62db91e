/*
 * Each call to load parses the bundled JSON again with Gson; nothing caches the result.
 */
package flipboard.model

import android.content.Context
import flipboard.app.R
import flipboard.json.JsonSerializer

/** What the first-run screen offers, read from res/raw/config_first_launch.json. */
class ConfigFirstLaunch(@JvmField val SectionsToChooseFrom: List<TocSection>) {
    companion object {
        fun load(context: Context): ConfigFirstLaunch =
            context.resources.openRawResource(R.raw.config_first_launch).reader().use {
                JsonSerializer.fromJson(it.readText(), ConfigFirstLaunch::class.java)
            }
    }
}
