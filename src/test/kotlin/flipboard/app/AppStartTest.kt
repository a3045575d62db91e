/*
 * Starts the launcher activity from the package manager's launch intent and walks its visible
 * views to gather their text. It then checks that "Log in" is among them.
 */
package flipboard.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: opens the launcher activity as the launcher would, prints the text
 * that its screen shows and saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun theLauncherShowsTheLoginPage() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The activity class comes by name from the launch intent, so whichever activity the
        // manifest marks as launcher is the one built.
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<android.app.Activity>,
            Intent(launch)).setup().get()
        val root = activity.window.decorView
        val shown = mutableListOf<String>()
        fun collect(view: View) {
            // A view that is not visible hides its whole subtree, and empty texts are left out.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotEmpty()) shown += view.text.toString()
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(root)
        println("Screen of ${activity.javaClass.simpleName}:\n" + shown.joinToString("\n") { "  $it" })
        // coerceAtLeast(1) keeps the bitmap at least 1 by 1, since createBitmap refuses a zero
        // width or height.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and writing fails if target does not
        // exist there.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(shown.contains("Log in"))
    }
}
