/*
 * Checks the first-run screen under Robolectric: selecting category tiles turns the Done button on
 * and off, Done opens home with the chosen sections saved, the login page has its styling and a
 * working logo, and a setting changes Done's label. launch() builds a fresh activity through
 * setup() each time, so a second launch shows what the first one saved.
 */
package flipboard.activities

import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import flipboard.app.R
import flipboard.gui.firstrun.SelectCategoriesGrid
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirstRunActivityTest {
    private fun launch() = Robolectric.buildActivity(FirstRunActivity::class.java).setup().get()
    private fun FirstRunActivity.tile(i: Int) = findViewById<SelectCategoriesGrid>(R.id.first_run_categories_grid).getChildAt(i)
    private fun FirstRunActivity.done() = findViewById<TextView>(R.id.first_run_done_button)

    @Test
    fun tilesToggleDoneAndDoneOpensHomeWithTheSelection() {
        val activity = launch()
        assertFalse(activity.done().isEnabled)
        activity.tile(0).performClick()
        activity.tile(1).performClick()
        assertTrue(activity.done().isEnabled)
        // With tiles 0 and 1 on, Done is enabled; turning 0 off leaves 1 on, so Done stays
        // enabled, and turning 1 off leaves none.
        activity.tile(0).performClick()
        assertTrue(activity.done().isEnabled)
        activity.tile(1).performClick()
        assertFalse(activity.done().isEnabled)
        activity.tile(2).performClick()
        activity.done().performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, started.component!!.className)
        // Only tile 2 was on when Done was pressed, and the saved sections are home followed by
        // topic/sports.
        assertEquals(listOf("home", "topic/sports"), FlipboardManager.instance.user.sections.map { it.sectionId })
        val home = Robolectric.buildActivity(SectionActivity::class.java, started).setup().get()
        // The home screen's first content child holds its title as child 1.
        val homeContent = home.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
        assertEquals("Home", (homeContent.getChildAt(1) as TextView).text.toString())

        val again = launch()
        assertTrue(again.tile(2).isSelected)
        assertFalse(again.tile(0).isSelected)
        assertTrue(again.done().isEnabled)
    }

    @Test
    fun loginPageUnderlinesItsTextAndTheLogoMovesOn() {
        val activity = launch()
        val loginText = activity.findViewById<TextView>(R.id.first_run_login_text)
        // Anding paintFlags with the underline bit gives non-zero only when the text is
        // underlined.
        assertTrue(loginText.paintFlags and Paint.UNDERLINE_TEXT_FLAG != 0)
        assertEquals("Done", activity.done().text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.first_run_terms).text.contains("Terms of Use"))
        activity.findViewById<View>(R.id.first_run_logo).performClick()
        assertEquals(1, activity.pager.currentItem)
    }

    @Test
    fun theAlternateDoneLabelIsASetting() {
        ApplicationProvider.getApplicationContext<android.app.Application>()
        // commit() writes at once, so the flag is in place before the next launch reads it.
        FlipboardManager.instance.sharedPreferences.edit().putBoolean("alternate_done_label", true).commit()
        assertEquals("Continue", launch().done().text.toString())
    }
}
