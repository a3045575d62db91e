/*
 * Runs first launch as a two-page ViewPager. The adapter gets four callbacks: login opens
 * ServiceLoginActivity, done saves the selection as the user's sections and opens the home
 * section, a tile tap toggles its category, and the last callback moves to page 1. The selection
 * starts from the manager's saved first-run sections and is saved again after every toggle, so
 * choices survive a restart.
 */
package flipboard.activities

import android.content.Intent
import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import app.firstrun.FirstRunPagerAdapter
import flipboard.model.ConfigFirstLaunch
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The launcher: the login page and the category page. Done makes the chosen categories the user's
 * sections and opens the home section.
 */
class FirstRunActivity : FlipboardActivity() {
    private val selection = mutableListOf<TocSection>()
    lateinit var pager: ViewPager
    private lateinit var adapter: FirstRunPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val manager = FlipboardManager.instance
        // Seeded before the adapter exists, so the Done state set below matches the restored
        // choices.
        selection += manager.selectedFirstRunSections()
        pager = ViewPager(this)
        adapter = FirstRunPagerAdapter(this, ConfigFirstLaunch.load(this),
            { startActivity(Intent(this, ServiceLoginActivity::class.java)) },
            {
                manager.user.setSections(selection)
                startActivity(SectionActivity.createIntent(this, Section.HOME_ID, "firstlaunch"))
            },
            { tile ->
                tile.isSelected = !tile.isSelected
                // Every tile's tag must be a TocSection; any other tag makes this cast throw.
                val section = tile.tag as TocSection
                if (tile.isSelected) selection += section else selection -= section
                manager.setSelectedFirstRunSections(selection)
                // Done is enabled only while at least one category is chosen.
                adapter.setDoneEnabled(selection.isNotEmpty())
            },
            { pager.currentItem = 1 })
        adapter.setDoneEnabled(selection.isNotEmpty())
        pager.adapter = adapter
        setContentView(pager)
    }
}
