/*
 * Builds and starts the intents that open the item screen. createItemIntent makes the item intent
 * from the context, the item id and navFrom. The two start methods launch an intent made
 * beforehand and ask for a result. VideoLauncher adds the video URL to that same kind of intent
 * and starts it without asking for a result.
 */
@file:Suppress("UNUSED_PARAMETER")

package launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.ItemActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object ItemIntentFactory {
    /** The item screen's intent for the item [itemId]. */
    fun createItemIntent(context: Context, itemId: String?, sectionId: String, navFrom: String, intentFlag: Boolean, filter: UsageEvent.Filter?): Intent =
        ItemActivity.createIntent(context, itemId, navFrom)

    fun startItemActivity(activity: Activity, item: FeedItem, section: Section, intent: Intent, requestCode: Int) =
        activity.startActivityForResult(intent, requestCode)

    fun startItemActivityWithOptions(activity: Activity, item: FeedItem, section: Section, intent: Intent, requestCode: Int, options: Bundle?) =
        activity.startActivityForResult(intent, requestCode, options)
}

object VideoLauncher {
    /** Opens the item screen playing [videoUrl]. */
    fun playVideo(activity: Activity, sectionId: String, remoteId: String?, itemId: String?, item: FeedItem, videoUrl: String?, navFrom: String,
                  autoPlay: Boolean, fullScreen: Boolean, filter: UsageEvent.Filter? = null) {
        // A null videoUrl still puts the extra, holding null.
        activity.startActivity(ItemActivity.createIntent(activity, itemId, navFrom).putExtra(ItemActivity.EXTRA_VIDEO_URL, videoUrl))
    }
}
