package flipboard.consent

import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.util.EventBus

/** The user's ad consent: ads wait while it is pending (a setting) and go on when [consentReadyBus] posts. */
object ConsentHelper {
    val consentReadyBus = EventBus<Unit>()

    fun isConsentPending() = FlipboardManager.instance.setting("consent_pending", R.bool.consent_pending)
}
