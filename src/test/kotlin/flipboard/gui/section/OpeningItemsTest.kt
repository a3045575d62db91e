/*
 * Checks under Robolectric how section items open and how the row action bar and the custom tab
 * toolbar act, against the in-memory content server behind FlipboardManager. open() starts the
 * home section, settle() runs pending work and row() pages through the pager to find a row by
 * title. Started intents are taken one at a time from the shadow activity, while the server keeps
 * the likes, flips, tracked ad URLs and usage events that the tests check.
 */
package flipboard.gui.section

import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import androidx.test.core.app.ApplicationProvider
import contentserver.InMemoryContentServer
import customtabs.CustomTabsActions
import flipboard.activities.ItemActivity
import flipboard.activities.SectionActivity
import flipboard.gui.section.item.VideoItemView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.social.IntentShareActivity
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import resources.Ids
import resources.R
import sectionitems.PromotedItem
import sectionitems.toSectionItem
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OpeningItemsTest {
    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The cast holds only while the content service is an InMemoryContentServer, whose records the
     * tests read.
     */
    private val server get() = FlipboardManager.instance.contentService as InMemoryContentServer
    /**
     * Thirty rounds of a 10 ms sleep and a main looper idle, about 300 ms in all, let other
     * threads finish and run what they posted to the main thread.
     */
    private fun settle() = repeat(30) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
    private fun open(): ActivityController<SectionActivity> =
        Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(context, "home", "test")).setup().also { settle() }

    /**
     * Visits pages in order and leaves the pager on the page that shows the title; the row is the
     * parent of the first matching view, and a title found on no page fails the test.
     */
    private fun SectionActivity.row(title: String): View {
        for (page in 0 until pager.adapter!!.count) {
            pager.currentItem = page
            settle()
            val found = ArrayList<View>().also { pager.findViewsWithText(it, title, View.FIND_VIEWS_WITH_TEXT) }
            if (found.isNotEmpty()) return found[0].parent as View
        }
        error("no row $title")
    }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Each call takes the next started intent, and returns null once none is left.
     */
    private fun SectionActivity.next() = shadowOf(this).nextStartedActivity
    private fun SectionActivity.item(id: String) = paginator.section.findItemById(id)!!
    /**
     * The sheet's display type, or -1 when absent; 0, 1 and 2 are the ordinals of COMMENTS, LIKES
     * and FLIPS.
     */
    private fun Intent.sheet() = getIntExtra("extra_commentary_display_type", -1)

    private fun installBrowser(tabs: FakeTabs) {
        val pm = shadowOf(context.packageManager)
        // An activity that resolves http views makes com.browser a browser to the package manager.
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.browser"; name = "Browser" } })
        val service = ComponentName("com.browser", "com.browser.Tabs")
        pm.addServiceIfNotPresent(service)
        // A service answering the custom tabs connection action is what lets
        // CustomTabsClient.getPackageName pick that browser.
        pm.addIntentFilterForService(service, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
        shadowOf(context).setComponentNameAndServiceForBindService(service, tabs.onBind(Intent()))
    }

    /**
     * Inflates the remote views into a throwaway FrameLayout so their views can be read by id.
     */
    private fun RemoteViews.shown() = apply(context, FrameLayout(context))

    @Test
    fun tappingARowOpensItsItemScreen() {
        val activity = open().get()
        activity.row("A bridge in the fog").performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // A row tap starts the item screen for a result, with request code 20034 and the
        // opened_from_seneca flag set.
        assertEquals(20034, started.requestCode)
        assertEquals("items-post", started.intent.getStringExtra(ItemActivity.EXTRA_ITEM_ID))
        assertTrue(started.intent.getBooleanExtra("opened_from_seneca", false))
        val screen = Robolectric.buildActivity(ItemActivity::class.java, started.intent).setup().get()
        assertEquals("A bridge in the fog", (screen.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as TextView).text)
    }

    @Test
    fun eachKindOfItemOpensItsOwnWay() {
        val activity = open().get()
        val section = activity.paginator.section
        // Opens the item's kind as a tap from a section would, then returns the one intent started
        // and fails if a second one was started, so each kind opens at most one screen.
        fun tap(item: FeedItem, navFrom: String = "section"): Intent? {
            openItem(item.toSectionItem(), section, activity = activity, launchedByFlipboard = false, view = null, navFrom = navFrom)
            return activity.next().also { assertNull(activity.next()) }
        }
        assertNull(tap(activity.item("items-empty")))
        // The article opens its linked section, and nav_from comes out as section_item although
        // layout was passed in.
        tap(activity.item("items-article"), "layout")!!.let {
            assertEquals("topic/science", it.getStringExtra(SectionActivity.EXTRA_SECTION_ID))
            assertEquals("section_item", it.getStringExtra(SectionActivity.EXTRA_NAV_FROM))
        }
        assertEquals("item-album", tap(activity.item("items-album"))!!.getStringExtra("nav_from"))
        assertEquals("layout_item", tap(activity.item("items-layout"))!!.getStringExtra("nav_from"))
        assertEquals("https://video.example/night-train.mp4", tap(activity.item("items-video"))!!.getStringExtra(ItemActivity.EXTRA_VIDEO_URL))
        tap(activity.item("items-post"))
        assertEquals("https://news.example/crv/items-post", server.trackedAdUrls.last())
        // no browser for custom tabs: the item screen, once
        assertEquals("items-promoted", tap(activity.item("items-promoted"))!!.getStringExtra(ItemActivity.EXTRA_ITEM_ID))
        // With detail_launch on, the video's intent must still carry the video URL.
        FlipboardManager.instance.sharedPreferences.edit().putBoolean("detail_launch", true).commit()
        assertTrue(tap(activity.item("items-video"))!!.hasExtra(ItemActivity.EXTRA_VIDEO_URL))

        // Each fetched ad is set on its own item, so toSectionItem turns that item into an ad.
        val (deeplink, plain) = server.fetchAds("home").map { ad -> ad.item.also { it.flintAd = ad } }
        assertEquals(Uri.parse("shop://kettle/42"), tap(deeplink)!!.data)
        assertEquals("ad-plain", tap(plain)!!.getStringExtra(ItemActivity.EXTRA_ITEM_ID))
        assertEquals(plain, section.findItemById("ad-plain"))
        // Each ad tap above recorded two tracking URLs ending in that ad's name: deeplink twice,
        // then plain twice.
        assertEquals(listOf("deeplink", "deeplink", "plain", "plain"), server.trackedAdUrls.takeLast(4).map { it.substringAfterLast('/') })
        // no app for the link, or no link: nothing opens
        shadowOf(context).checkActivities(true)
        assertNull(tap(deeplink))
        deeplink.flintAd!!.deeplink_url = null
        assertNull(tap(deeplink))
    }

    @Test
    fun theVideoViewShowsTheVideoAndItsOverflowOpensIt() {
        val activity = open().get()
        val video = activity.row("Video: the night train") as VideoItemView
        assertEquals("Rail Weekly", video.text(R.id.item_video_publisher_attribution))
        assertEquals("02:05", video.text(R.id.item_video_playback_duration))
        assertEquals("https://video.example/night-train.jpg", video.findViewById<View>(R.id.item_video_media).contentDescription)
        video.findViewById<View>(R.id.item_video_overflow_menu).performClick()
        activity.next().let {
            assertEquals("items-video", it.getStringExtra(ItemActivity.EXTRA_ITEM_ID))
            assertEquals("layout", it.getStringExtra("nav_from"))
        }
    }

    @Test
    fun theActionBarLikesCommentsFlipsAndSharesAndItsCountsOpenTheSheets() {
        val activity = open().get()
        val row = activity.row("A bridge in the fog")
        // The first like tap adds a like by me and the count shows 1; the second tap removes it,
        // and the count goes blank rather than showing 0.
        row.findViewById<View>(Ids.likeButton).performClick()
        settle()
        assertEquals("1", row.text(Ids.likeCount))
        assertEquals(listOf("me"), server.likes("sa-items-post").map { it.userid })
        row.findViewById<View>(Ids.likeButton).performClick()
        settle()
        assertEquals("", row.text(Ids.likeCount))
        assertEquals(0, server.likes("sa-items-post").size)

        // The comment button and the like and flip counts open the sheet as comments, likes and
        // flips in turn.
        row.findViewById<View>(Ids.commentButton).performClick()
        assertEquals(0, activity.next().sheet())
        row.findViewById<View>(Ids.likeCount).performClick()
        assertEquals(1, activity.next().sheet())
        row.findViewById<View>(Ids.flipCount).performClick()
        assertEquals(2, activity.next().sheet())

        row.findViewById<View>(Ids.flipButton).performClick()
        // Choosing the dialog's first entry flips the item, and the chosen magazine ends up as the
        // flip's last section link.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        settle()
        row.dispatchWindowFocusChanged(true) // the dialog has gone
        settle()
        assertEquals("1", row.text(Ids.flipCount))
        assertEquals("magazine/my-reads", server.flips("sa-items-post")[0].sectionLinks!!.last().remoteid)

        // Share opens IntentShareActivity with the title and link joined by one space.
        row.findViewById<View>(Ids.shareButton).performClick()
        activity.next().let {
            assertEquals(IntentShareActivity::class.java.name, it.component!!.className)
            assertEquals("A bridge in the fog https://news.example/items-post", it.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun theCustomTabsToolbarAndMenuReachTheListenerAndTheToolbarIsRebuilt() {
        val tabs = FakeTabs()
        // The fake browser must be in place before the item opens; without it, the promoted item
        // opens the item screen instead.
        installBrowser(tabs)
        val controller = open()
        val activity = controller.get()
        val item = activity.item("items-promoted").toSectionItem() as PromotedItem
        CustomTabsLauncher.openItemWithCommentary(item, activity.paginator.section, activity, true, activity.pager, "section", null)
        val tab = activity.next()
        assertEquals("com.browser", tab.`package`)
        assertEquals(CustomTabsIntent.SHOW_PAGE_TITLE, tab.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, -1))
        assertEquals(CustomTabsIntent.SHARE_STATE_OFF, tab.getIntExtra(CustomTabsIntent.EXTRA_SHARE_STATE, -1))
        val menu = tab.getParcelableArrayListExtra<Bundle>(CustomTabsIntent.EXTRA_MENU_ITEMS)!!
        assertEquals(listOf("Favorite", "Comment", "Flip", "Share", "Boost"), menu.map { it.getString(CustomTabsIntent.KEY_MENU_ITEM_TITLE) })
        val menuIntents = menu.map { it.getParcelable<PendingIntent>(CustomTabsIntent.KEY_PENDING_INTENT)!! }
        assertEquals(listOf(555, 556, 557, 558, 559), menuIntents.map { shadowOf(it).requestCode })
        val toolbar = tab.getParcelableExtra<PendingIntent>(CustomTabsIntent.EXTRA_REMOTEVIEWS_PENDINGINTENT)!!
        assertEquals(8765309, shadowOf(toolbar).requestCode)
        assertEquals("0", tab.getParcelableExtra<RemoteViews>(CustomTabsIntent.EXTRA_REMOTEVIEWS)!!.shown().text(Ids.commentCount))

        // Sending the toolbar intent with a clicked view id does what the browser does on a
        // toolbar tap: the like is saved, and a rebuilt toolbar reaches FakeTabs through
        // updateVisuals.
        toolbar.send(context, 0, Intent().putExtra(CustomTabsIntent.EXTRA_REMOTEVIEWS_CLICKED_ID, Ids.likeButton))
        settle()
        assertEquals(listOf("me"), server.likes("sa-items-promoted").map { it.userid })
        val likeIcon = tabs.visuals!!.getParcelable<RemoteViews>(CustomTabsIntent.EXTRA_REMOTEVIEWS)!!.shown().findViewById<ImageView>(Ids.likeButton)
        // The rebuilt toolbar shows the like icon in its selected form.
        assertEquals(R.drawable.ic_favorite_selected, shadowOf(likeIcon.drawable).createdFromResId)

        // The menu entries by index: 1, comment, opens the comments sheet; 3, share, opens the
        // share screen; 4, boost, shows a toast; 2, flip, shows the magazine dialog.
        menuIntents[1].send(); settle()
        assertEquals(0, activity.next().sheet())
        menuIntents[3].send(); settle()
        assertEquals(IntentShareActivity::class.java.name, activity.next().component!!.className)
        menuIntents[4].send(); settle()
        assertEquals("Boosted", ShadowToast.getTextOfLatestToast())
        menuIntents[2].send(); settle()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        // Subscribed before the activity goes to the background, so the event sent when it returns
        // is caught.
        val viewTimes = ViewTimeEvents.bus.events().test()
        controller.pause().stop()
        // The 4500 ms spent stopped comes back, on return, as a view event with that time spent
        // and as one bus event with that elapsed time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(4500))
        controller.restart().start().resume()
        val (enter, viewed) = server.usageEvents.takeLast(2)
        assertEquals("science", enter.data[CommonEventData.target_id])
        assertEquals(4500L, viewed.data[CommonEventData.time_spent])
        assertEquals(4500L, viewTimes.values().single().elapsed)
    }

    @Test
    fun toolbarIdsGoBeforeActionIdsAndZeroCountsShowOnlyWhereAllowed() {
        val heard = mutableListOf<ActionType>()
        // Builds action states for a configuration and like count, attaches the toolbar and checks
        // its counts: the like count is blank at 0 and shown otherwise, and the flip count is
        // blank in both uses here.
        fun attach(configuration: CoreActionsConfiguration, likes: Int) = CoreActionStates().also { states ->
            states.setConfiguration(configuration)
            states.likes().count = likes
            CustomTabsActions.attach(CustomTabsIntent.Builder(), context, null, states, false, true) { type, _ -> heard += type }.build()
                .intent.getParcelableExtra<RemoteViews>(CustomTabsIntent.EXTRA_REMOTEVIEWS)!!.shown().let {
                    assertEquals(if (likes == 0) "" else "$likes", it.text(Ids.likeCount))
                    assertEquals("", it.text(Ids.flipCount))
                }
        }
        val states = attach(CoreActionsConfiguration.MASTODON, 3)
        // A nonzero toolbar id decides the action even when an action name is given: the like
        // button gives LIKE, and under MASTODON the share button gives MASTODON_BOOST. Only with
        // id 0 does the name decide, giving SHARE, then COMMENT.
        CustomTabsActions.onActionClicked(context, Ids.likeButton, "action_comment")
        CustomTabsActions.onActionClicked(context, Ids.shareButton, "action_share")
        CustomTabsActions.onActionClicked(context, 0, "action_share")
        CustomTabsActions.onActionClicked(context, 0, "action_comment")
        assertEquals(listOf(ActionType.LIKE, ActionType.MASTODON_BOOST, ActionType.SHARE, ActionType.COMMENT), heard)
        assertTrue(states.likeState.isSelected)
        attach(CoreActionsConfiguration.EXTERNAL, 0)
        // Under EXTERNAL, the share button gives EXTERNAL_REPOST, with no action name at all.
        CustomTabsActions.onActionClicked(context, Ids.shareButton, null)
        assertEquals(ActionType.EXTERNAL_REPOST, heard.last())
    }
}

/** The browser's custom tabs service: keeps the last toolbar it was given. */
class FakeTabs : CustomTabsService() {
    /**
     * The bundle from the last updateVisuals call, null until the first one.
     */
    var visuals: Bundle? = null
    override fun warmup(flags: Long) = true
    override fun newSession(sessionToken: CustomTabsSessionToken) = true
    override fun mayLaunchUrl(sessionToken: CustomTabsSessionToken, url: Uri?, extras: Bundle?, otherLikelyBundles: MutableList<Bundle>?) = true
    override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
    /**
     * Keeps the bundle and reports the update as accepted.
     */
    override fun updateVisuals(sessionToken: CustomTabsSessionToken, bundle: Bundle?) = true.also { visuals = bundle }
    override fun requestPostMessageChannel(sessionToken: CustomTabsSessionToken, postMessageOrigin: Uri) = false
    override fun postMessage(sessionToken: CustomTabsSessionToken, message: String, extras: Bundle?) = 0
    override fun validateRelationship(sessionToken: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) = false
    override fun receiveFile(sessionToken: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false
}
