package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Shows one section. */
class SectionActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID) ?: Section.HOME_ID
        val section = FlipboardManager.instance.user.getSectionById(sectionId)
        val title = intent.getStringExtra(EXTRA_TITLE) ?: section?.title
            ?: if (sectionId == Section.HOME_ID) getString(R.string.home_title) else sectionId
        setContentView(TextView(this).apply { text = title })
    }

    companion object {
        const val EXTRA_SECTION_ID = "sid"
        const val EXTRA_TITLE = "title"
        const val EXTRA_NAV_FROM = "nav_from"

        fun createIntent(context: Context, sectionId: String, navFrom: String, title: String? = null): Intent =
            Intent(context, SectionActivity::class.java)
                .putExtra(EXTRA_SECTION_ID, sectionId)
                .putExtra(EXTRA_NAV_FROM, navFrom)
                .putExtra(EXTRA_TITLE, title)
    }
}
