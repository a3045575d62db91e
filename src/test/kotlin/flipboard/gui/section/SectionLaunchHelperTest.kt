/*
 * Robolectric tests for SectionLaunchHelper. They cover how its factory methods build or reuse the
 * user's Section for an id, which ad and source fields they copy onto it, and which intent its
 * open, start and build calls produce. The helper's private section field is read by reflection,
 * so a test can compare it with what the user stores and with what a launched SectionActivity
 * shows. Each launch is observed through the next intent that the starting activity queued. One
 * test goes through the service login screen before opening again.
 */
package flipboard.gui.section

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SectionLaunchHelperTest {
    /**
     * Opens "topic/news" after applying extras to the launching intent. This lets a test build a
     * screen that was itself launched with particular extras.
     */
    private fun screen(extras: Intent.() -> Unit = {}) =
        Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(
            androidx.test.core.app.ApplicationProvider.getApplicationContext(), "topic/news", "test").apply(extras)).setup().get()
    private fun FlipboardActivity.started() = shadowOf(this).nextStartedActivity
    private val user get() = FlipboardManager.instance.user
    /**
     * Reads the private field named "section" by reflection, so renaming that field breaks every
     * test that calls this.
     */
    private fun SectionLaunchHelper.section() = javaClass.getDeclaredField("section").apply { isAccessible = true }.get(this) as Section

    @Test
    fun aLinkOpensItsSectionWithTitleAndMetricValues() {
        val activity = screen()
        val from = Section("topic/news", "News")
        val metrics = Ad.MetricValues("3")
        // The ad carries a MetricValues object, and the section "topic/news" is passed as the
        // source.
        val helper = SectionLaunchHelper.createFromLink(ValidSectionLink("topic/art", "Art"), Ad("ad1", "promoted").apply { metricValues = metrics }, from)
        // Arguments: the nav-from value "feed", a title that overrides the link's "Art", and the
        // metric-values string "mv", which arrives as its own extra.
        helper.openSectionWithTitle(activity, "feed", "Art!", "mv")
        val intent = activity.started()
        assertEquals(SectionActivity::class.java.name, intent.component!!.className)
        assertEquals("topic/art", intent.getStringExtra(SectionActivity.EXTRA_SECTION_ID))
        assertEquals("Art!", intent.getStringExtra(SectionActivity.EXTRA_TITLE))
        assertEquals("mv", intent.getStringExtra(SectionActivity.EXTRA_METRIC_VALUES))
        // No service extra is expected for a plain topic section.
        assertNull(intent.getStringExtra(SectionActivity.EXTRA_SERVICE))
        with(helper.section()) {
            // The source is recorded by its id ("topic/news"), while the ad's MetricValues is
            // expected to be the same object, not a string.
            assertEquals(listOf("ad1", "promoted", "topic/news", metrics), listOf(adId, adType, adFromSectionId, adMetricValues))
        }
    }

    @Test
    fun aSectionOpenedFromALinkShowsTheSectionTheHelperMadeWithItsTitle() {
        val activity = screen()
        val helper = SectionLaunchHelper.createFromFeedLinkWithAd(FeedSectionLink("topic/astronomy", "Astronomy"), Ad("ad9", "native"))
        helper.openSection(activity, "feed")
        val shown = Robolectric.buildActivity(SectionActivity::class.java, activity.started()).setup().get()
        // The launched screen's paginator holds the very instance the helper built, not an equal
        // copy.
        assertSame(helper.section(), shown.paginator.section)
        // The screen's first content child is a LinearLayout whose first child is the title view.
        val title = (shown.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout).getChildAt(0)
        assertEquals("Astronomy", (title as android.widget.TextView).text)
    }

    @Test
    fun adFieldsOnlyWithAnAdAndTheSourceOnlyWithASection() {
        val link = FeedSectionLink("topic/art", "Art")
        // Without an ad, all four ad fields stay null.
        with(SectionLaunchHelper.createFromFeedLink(link).section()) { assertEquals(listOf(null, null, null, null), listOf(adId, adType, adFromSectionId, adMetricValues)) }
        // With an ad but no source section, the source id stays null. Metric values are null
        // because this ad has none.
        with(SectionLaunchHelper.createFromFeedLinkWithAd(link, Ad("ad2", "native")).section()) { assertEquals(listOf("ad2", "native", null, null), listOf(adId, adType, adFromSectionId, adMetricValues)) }
        SectionLaunchHelper.createFromSectionDetailsWithAd("topic/cats", null, "Cats", null, null, Ad("ad3", null), Section("home", null))
        // This factory returns nothing checked here, but it stores the section under the user,
        // where the ad id and the source "home" can be read.
        assertEquals(listOf("ad3", "home"), user.getSectionById("topic/cats")!!.let { listOf(it.adId, it.adFromSectionId) })
    }

    @Test
    fun theUserKeepsOneSectionPerId() {
        val drawer = SectionLaunchHelper.createFromContentDrawerItem(ContentDrawerListItemSection("topic/art", "Art")).section()
        // The search, toc and titled factories all return the section the drawer factory stored,
        // even though each passes a different title.
        assertSame(drawer, SectionLaunchHelper.createFromSearchResult(SearchResultItem("topic/art", "Art?")).section())
        assertSame(drawer, SectionLaunchHelper.createFromToc(TocSection("topic/art", "Art!")).section())
        assertSame(drawer, SectionLaunchHelper.createFromTitledSection("topic/art", null, "Other", null).section())
        val other = Section("topic/art", "Copy")
        // createFromSection keeps the instance it was given and does not replace the stored one,
        // as the next check shows.
        assertSame(other, SectionLaunchHelper.createFromSection(other).section())
        assertSame(drawer, user.getSectionById("topic/art"))
        // Counted over followed and opened lists together, so a duplicate in either list fails.
        assertEquals(1, (user.sections + user.openedSections).count { it.sectionId == "topic/art" })

        // Details reuse the stored section, keep its title and replace its metric values.
        SectionLaunchHelper.createFromSectionDetailsWithMap("topic/art", title = "New", metricValues = mapOf("k" to 1))
        // The stored drawer section's metric values now equal the map, yet its title is still
        // "Art" (checked below).
        assertEquals(mapOf("k" to 1), drawer.metricValues)
        assertSame(drawer, SectionLaunchHelper.createFromSectionDetails("topic/art", null, "New", null, null).section())
        // createFromSectionDetails with null metric values sets them back to null, not leaving the
        // earlier map.
        assertEquals(listOf("Art", null), listOf(drawer.title, drawer.metricValues))
        // An unknown id gets a new section, which is also stored under the user.
        val fresh = SectionLaunchHelper.createFromSectionId("topic/dogs").section()
        assertSame(fresh, user.getSectionById("topic/dogs"))
    }

    @Test
    fun aServiceNeedingLoginOpensSignInUntilTheUserSignsIn() {
        val activity = screen()
        // "social" needs a login, so startSection opens the login screen. The initializer that
        // adds "x" is not applied to that intent.
        SectionLaunchHelper.createFromSectionId("social").startSection(activity, "drawer", "Social") { it.putExtra("x", 1) }
        val login = activity.started()
        assertEquals(ServiceLoginActivity::class.java.name, login.component!!.className)
        // The login intent carries the service id and the nav-from value under the usage key
        // "extra_usage_login_opened_from".
        assertEquals(listOf("social", "drawer"), listOf(login.getStringExtra("service"), login.getStringExtra("extra_usage_login_opened_from")))
        assertFalse(login.hasExtra("x"))

        // The login form is the first content child: an EditText at index 0 and a Button at index
        // 1.
        val form = Robolectric.buildActivity(ServiceLoginActivity::class.java, login).setup().get()
            .findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        (form.getChildAt(0) as EditText).setText("Ada")
        (form.getChildAt(1) as Button).performClick()

        // Once signed in, the same id goes straight to SectionActivity.
        SectionLaunchHelper.createFromSectionId("social").openSection(activity, "drawer")
        assertEquals(SectionActivity::class.java.name, activity.started().component!!.className)
    }

    @Test
    fun theLaunchedByExtraIsFalseOnlyFromAScreenNotLaunchedByOneAndTheInitializerRunsLast() {
        val helper = SectionLaunchHelper.createFromSectionId("topic/art")
        val fromOutside = screen()
        // Nav-from "x" is passed, but the initializer sets EXTRA_NAV_FROM to "init". The "init"
        // value wins, which shows the initializer runs after the helper's own extras.
        val intent = helper.buildIntent(fromOutside, "x") { it.putExtra(SectionActivity.EXTRA_NAV_FROM, "init") }
        // A screen not launched with the extra gets an explicit false.
        assertEquals(false, intent.extras!!.get("launched_by_flipboard_activity"))
        assertEquals("init", intent.getStringExtra(SectionActivity.EXTRA_NAV_FROM))

        val fromApp = screen { putExtra("launched_by_flipboard_activity", true) }
        assertFalse(helper.buildIntent(fromApp, "x").hasExtra("launched_by_flipboard_activity"))
        // Both a screen launched with the extra and a plain application Context leave the extra
        // out entirely.
        assertFalse(helper.buildIntent(fromApp.applicationContext, "x").hasExtra("launched_by_flipboard_activity"))
    }
}
