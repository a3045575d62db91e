/*
 * Checks under Robolectric that the first-run login button starts ServiceLoginActivity. Its form
 * must refuse an empty name but log the user in to the default service once a name is entered.
 */
package flipboard.activities

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import flipboard.app.R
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
class ServiceLoginActivityTest {
    @Test
    fun theFirstRunLoginButtonOpensSignInWhichRefusesAnEmptyName() {
        val firstRun = Robolectric.buildActivity(FirstRunActivity::class.java).setup().get()
        firstRun.findViewById<Button>(R.id.first_run_login_button).performClick()
        val intent = shadowOf(firstRun).nextStartedActivity
        assertEquals(ServiceLoginActivity::class.java.name, intent.component!!.className)

        val login = Robolectric.buildActivity(ServiceLoginActivity::class.java, intent).setup().get()
        // The form is the content's first child, with the name field at index 0 and the submit
        // button at 1.
        val form = login.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        val name = form.getChildAt(0) as EditText
        val button = form.getChildAt(1) as Button
        button.performClick()
        assertEquals("Enter a name", name.error.toString())
        // An empty name shows an error and neither finishes the screen nor logs in.
        assertFalse(login.isFinishing)
        assertFalse(FlipboardManager.instance.user.isLoggedInToService(ServiceLoginActivity.DEFAULT_SERVICE))

        name.setText("Ada")
        button.performClick()
        // With a name, the screen finishes and the login is recorded.
        assertTrue(login.isFinishing)
        assertTrue(FlipboardManager.instance.user.isLoggedInToService(ServiceLoginActivity.DEFAULT_SERVICE))
    }
}
