/*
 * Builds the two first-run pages once, in the constructor, and gives the pager the same View
 * instances each time it asks for them. The login page passes clicks on its login button and logo
 * to the caller's listeners and underlines the login text. The category page fills a grid with one
 * tile per configured section, pre-selecting the sections the manager already reports as selected.
 * Position 0 maps to the login page and position 1 to the category page: instantiateItem adds that
 * view and destroyItem removes it. setDoneEnabled lets the caller toggle the Done button later.
 */
package app.firstrun

import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import flipboard.activities.FlipboardActivity
import flipboard.gui.FLButton
import flipboard.gui.FLTextView
import flipboard.gui.firstrun.SelectCategoriesGrid
import flipboard.gui.section.setupTermsText
import flipboard.model.ConfigFirstLaunch
import flipboard.service.FlipboardManager

import resources.R

import viewpager.BasePagerAdapter

/**
 * Pager adapter for the first-run login page and category selection page.
 */
class FirstRunPagerAdapter(activity: FlipboardActivity, configFirstLaunch: ConfigFirstLaunch, onLoginClickListener: View.OnClickListener, onDoneClickListener: View.OnClickListener, onTileClickListener: View.OnClickListener, onLogoClickListener: View.OnClickListener) : BasePagerAdapter() {
    private val loginPage: View
    private val categoryPage: View
    private val doneButton: FLButton
    private val pageCount: Int

    init {
        loginPage = View.inflate(activity, R.layout.first_run_login_page, null)
        (loginPage.findViewById<TextView>(R.id.first_run_login_text))?.apply {
            // OR-ing the underline flag into the existing paint flags keeps any flags the layout
            // already set.
            this.paintFlags = this.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
        loginPage.findViewById<View>(R.id.first_run_login_button)
                .setOnClickListener(onLoginClickListener)
        loginPage.findViewById<View>(R.id.first_run_logo)
                .setOnClickListener(onLogoClickListener)
        categoryPage = View.inflate(activity, R.layout.first_run_category_page, null)
        doneButton = categoryPage.findViewById<FLButton>(R.id.first_run_done_button)
        val grid = categoryPage.findViewById<SelectCategoriesGrid>(R.id.first_run_categories_grid)
        doneButton.setOnClickListener(onDoneClickListener)
        val flipboardManager = FlipboardManager.instance
        // The manager's setting decides whether the Done button keeps the layout's label or shows
        // the alternate string.
        if (flipboardManager.usesAlternateDoneLabel()) {
            doneButton.setText(R.string.first_run_alternate_done)
        }
        // Done and the terms text are forced visible here, whatever visibility the layout gives
        // them.
        doneButton.visibility = View.VISIBLE
        categoryPage.findViewById<FLTextView>(R.id.first_run_terms)
                .apply {
                    visibility = View.VISIBLE
                    setupTermsText(this, "firstlaunch")
                }
        val selectedSections = flipboardManager.selectedFirstRunSections()
        for (section in configFirstLaunch.SectionsToChooseFrom) {
            // A tile starts selected when the manager's selected sections contain that section, so
            // earlier choices are restored on the grid.
            grid.addCategoryTile(section, selectedSections.contains(section),
                    onTileClickListener)
        }
        // The count is fixed at 2 to match the two positions handled in instantiateItem and
        // destroyItem.
        pageCount = 2
    }

    fun setDoneEnabled(enabled: Boolean) {
        doneButton.setEnabled(enabled)
    }

    /**
     * Any position other than 0 or 1 throws instead of being ignored.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        when (position) {
            0 -> container.removeView(loginPage)
            1 -> container.removeView(categoryPage)
            else -> throw IllegalArgumentException("Index out of range: $position")
        }
    }

    override fun getCount(): Int {
        return pageCount
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page: View
        page = when (position) {
            0 -> loginPage
            1 -> categoryPage
            else -> throw IllegalArgumentException("Index out of range: $position")
        }
        container.addView(page)
        return page
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // An identity check is enough because instantiateItem returns the page view itself as the
        // key object.
        return view === `object`
    }

    companion object
}
