package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.ConnectivityManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import data.coroutines.AppDatabase
import flipboard.async.MainThread
import flipboard.gui.section.PageTemplate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import flipboard.app.R
import flipboard.json.JsonSerializer
import flipboard.model.TocSection
import flipboard.model.ConfigService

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

    fun usesAlternateDoneLabel() = setting("alternate_done_label", R.bool.alternate_done_label)

    /** The categories chosen on the first-run screen, in the order they were stored. */
    fun selectedFirstRunSections(): List<TocSection> =
        sharedPreferences.getString(FIRST_RUN_SECTIONS, null)
            ?.let { JsonSerializer.fromJson(it, Array<TocSection>::class.java).toList() } ?: emptyList()

    /** Stores the first-run selection; the next start makes it the user's sections. */
    fun setSelectedFirstRunSections(sections: List<TocSection>) {
        sharedPreferences.edit().putString(FIRST_RUN_SECTIONS, JsonSerializer.toJson(sections)).apply()
    }

    companion object {
        private const val FIRST_RUN_SECTIONS = "first_run_sections"
        lateinit var instance: FlipboardManager
    }

    // Opening sections: the user object under the names the launch helper and the home carousel read.
    val userState get() = user
    fun sectionManager() = user

    /** Whether opening [service]'s section needs the user signed in to it (res/values/section_launch.xml). */
    fun isServiceRequiringLogin(service: String) = service in resources.getStringArray(R.array.services_requiring_login)

    // --- section feed
    val database by lazy { AppDatabase(appContext) }
    val networkManager = NetworkManager(appContext)
    val crashInfo = CrashInfo()
    val isLargeScreen get() = resources.configuration.smallestScreenWidthDp >= 600
    /** The layouts a regular page can take, one per item count. */
    val pageTemplates = listOf(PageTemplate("single", 1), PageTemplate("pair", 2), PageTemplate("triple", 3))
    /** How many times the app has started, this start included. */
    val launchCount = sharedPreferences.getInt("launch_count", 0) + 1

    init {
        sharedPreferences.edit().putInt("launch_count", launchCount).apply()
    }

    /** Posts [block] to the main thread. */
    fun runOnMain(block: () -> Unit) = MainThread.post(block)

    fun runInBackground(block: suspend () -> Unit) {
        GlobalScope.launch(Dispatchers.IO) { block() }
    }

    class NetworkManager(private val context: Context) {
        @Suppress("DEPRECATION")
        fun isConnected() = context.getSystemService(ConnectivityManager::class.java).activeNetworkInfo?.isConnected == true
    }

    class CrashInfo {
        val breadcrumbs = Breadcrumbs()
    }

    /** Crash breadcrumbs go to the crash log. */
    class Breadcrumbs {
        fun add(line: String) = FirebaseCrashlytics.getInstance().log(line)
    }
    // --- commentary sheet ---
    /** The name a service is shown by. */
    fun getServiceName(service: String) = service.replaceFirstChar { it.uppercase() }

    // --- opening items: settings, the services' action names, items' social activity
    /** The setting [key]; its default is the bool resource [defaultId]. */
    fun setting(key: String, defaultId: Int) = sharedPreferences.getBoolean(key, resources.getBoolean(defaultId))
    fun isDetailLaunchEnabled() = setting("detail_launch", R.bool.detail_launch)
    val isExtraActionsEnabled get() = setting("extra_actions", R.bool.extra_actions)
    val isDarkTheme get() = setting("dark_theme", R.bool.dark_theme)

    /** The service [serviceId] (res/values/item_actions.xml); the app's own for any other. */
    fun getConfigService(serviceId: String?): ConfigService {
        val ids = resources.getStringArray(R.array.service_ids)
        val index = ids.indexOf(serviceId).coerceAtLeast(0)
        val likeActions = resources.obtainTypedArray(R.array.service_like_actions)
        val likeAction = likeActions.getResourceId(index, 0).also { likeActions.recycle() }
        return ConfigService(ids[index], likeAction, resources.getStringArray(R.array.service_share_alert_titles)[index].ifEmpty { null })
    }

    fun serviceInfo(service: String?) = getConfigService(service)
    fun socialManager() = SocialManager
}
