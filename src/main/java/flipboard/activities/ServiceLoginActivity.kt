/*
 * Signs the user in to one service and finishes with RESULT_OK on success; on failure the screen
 * stays open and the name field shows an error.
 */
package flipboard.activities

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import flipboard.app.R
import flipboard.service.FlipboardManager

/** Signs the user in to the service named by the "service" extra: a name field and a button. */
class ServiceLoginActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a "service" extra the login is for DEFAULT_SERVICE.
        val service = intent.getStringExtra("service") ?: DEFAULT_SERVICE
        val name = EditText(this).apply { setHint(R.string.login_name_hint) }
        val button = Button(this).apply { setText(R.string.login_button) }
        button.setOnClickListener {
            val manager = FlipboardManager.instance
            // The user is marked as logged in to the service only after signIn reports success.
            if (manager.contentService.signIn(service, name.text.toString())) {
                manager.user.setLoggedInToService(service)
                Toast.makeText(this, getString(R.string.login_signed_in, name.text), Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            } else {
                // The error appears on the name field itself, and the screen stays open for
                // another try.
                name.error = getString(R.string.login_name_required)
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(name)
            addView(button)
        })
    }

    companion object {
        const val DEFAULT_SERVICE = "app"
    }
}
