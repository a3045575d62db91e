package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import flipboard.app.R
import flipboard.json.JsonSerializer
import flipboard.model.TocSection

/**
 * The app's singleton: its settings, the signed-in user and the content server it talks to.
 * The Application creates it once, as [instance].
 */
class FlipboardManager(val appContext: Context, val contentService: ContentService) {
    /** Settings: each key's default lives in res/values/settings.xml. */
    val sharedPreferences: SharedPreferences = appContext.getSharedPreferences("flipboard", Context.MODE_PRIVATE)
    val resources: Resources get() = appContext.resources
    val user = User()

    init {
        user.setSections(selectedFirstRunSections())
    }

    fun usesAlternateDoneLabel() = sharedPreferences.getBoolean("alternate_done_label", resources.getBoolean(R.bool.alternate_done_label))

    /** The categories chosen on the first-run screen, in the order they were stored. */
    fun selectedFirstRunSections(): List<TocSection> =
        sharedPreferences.getString(FIRST_RUN_SECTIONS, null)
            ?.let { JsonSerializer.fromJson(it, Array<TocSection>::class.java).toList() } ?: emptyList()

    /** Stores the first-run selection and makes it the user's sections. */
    fun setSelectedFirstRunSections(sections: List<TocSection>) {
        sharedPreferences.edit().putString(FIRST_RUN_SECTIONS, JsonSerializer.toJson(sections)).apply()
        user.setSections(sections)
    }

    companion object {
        private const val FIRST_RUN_SECTIONS = "first_run_sections"
        lateinit var instance: FlipboardManager
    }

    // --- commentary sheet ---
    /** The name a service is shown by. */
    fun getServiceName(service: String) = service.replaceFirstChar { it.uppercase() }
}
