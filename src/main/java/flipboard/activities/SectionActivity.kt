package flipboard.activities

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.doOnLayout
import flipboard.app.R
import flipboard.gui.section.SectionCardView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Shows one section. */
class SectionActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID) ?: Section.HOME_ID
        val section = FlipboardManager.instance.user.getSectionById(sectionId)
        val title = intent.getStringExtra(EXTRA_TITLE) ?: section?.title
            ?: if (sectionId == Section.HOME_ID) getString(R.string.home_title) else sectionId
        val page = TextView(this).apply { text = title }
        setContentView(if (sectionId == Section.HOME_ID) withHomeCarousel(page) else page)
    }

    /**
     * The home section's carousel above [pages]: a card for each of the user's other sections, followed
     * or opened. Once laid out, each card is told whether it shows on screen.
     */
    private fun withHomeCarousel(pages: View): View {
        val user = FlipboardManager.instance.user
        val row = LinearLayout(this)
        val cards = (user.sections + user.openedSections).filter { !it.isMainline }.map { section ->
            SectionCardView(this).also { it.bind(section, true); row.addView(it) }
        }
        row.doOnLayout { cards.forEach { it.onVisibilityChanged(it.getLocalVisibleRect(Rect())) } }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(HorizontalScrollView(context).apply { addView(row) })
            addView(pages)
        }
    }

    companion object {
        const val EXTRA_SECTION_ID = "sid"
        const val EXTRA_TITLE = "title"
        const val EXTRA_NAV_FROM = "nav_from"
        const val EXTRA_SERVICE = "service"
        const val EXTRA_METRIC_VALUES = "metric_values"
        const val EXTRA_SECTION_FROM = "section_from"
        const val EXTRA_FILTER = "filter"

        fun createIntent(context: Context, sectionId: String, navFrom: String, title: String? = null, service: String? = null,
                         metricValues: String? = null, sectionFrom: Boolean = false, filter: UsageEvent.Filter? = null): Intent =
            Intent(context, SectionActivity::class.java)
                .putExtra(EXTRA_SECTION_ID, sectionId)
                .putExtra(EXTRA_NAV_FROM, navFrom)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_SERVICE, service)
                .putExtra(EXTRA_METRIC_VALUES, metricValues)
                .putExtra(EXTRA_SECTION_FROM, sectionFrom)
                .putExtra(EXTRA_FILTER, filter)
    }
}
