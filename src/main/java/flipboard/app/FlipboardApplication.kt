package flipboard.app

import android.app.Application
import contentserver.InMemoryContentServer
import flipboard.service.FlipboardManager

/** Creates the manager singleton with the content server it talks to. */
class FlipboardApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FlipboardManager.instance = FlipboardManager(this, InMemoryContentServer())
    }
}
