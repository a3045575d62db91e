/*
 * Robolectric tests for SectionCardView, both inside the home screen's row of section cards and
 * when a card is bound by hand. Helpers register sections with the current user before the home
 * SectionActivity is built, so the row reflects what the user holds at that moment. A section is
 * either appended to the followed list or created through SectionLaunchHelper and fetched back as
 * opened. Assertions read each card's cover visibility, the resource its cover drawable came from,
 * the shared ImpressionTracker list, and the next intent, dialog or popup menu that a click
 * produces.
 */
package flipboard.gui.section

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import flipboard.activities.SectionActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import lk.ImpressionTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import resources.R

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w2000dp-h600dp")
class SectionCardViewTest {
    /**
     * Read on every use, so each helper acts on whichever user the manager holds at that moment.
     */
    private val user get() = FlipboardManager.instance.user
    /**
     * Appends the new section to the followed list after init runs, so init can set flags such as
     * cover before the card sees them.
     */
    private fun followed(id: String, init: Section.() -> Unit = {}) = Section(id, id).apply(init).also { user.sections += it }
    /**
     * createFromSectionId is called only for its side effect of storing the section with the user.
     * The section is then fetched back by id, and the !! throws if nothing was stored.
     */
    private fun opened(id: String, init: Section.() -> Unit = {}) = SectionLaunchHelper.createFromSectionId(id).let { user.getSectionById(id)!!.apply(init) }
    /**
     * setup() drives the activity to resumed, so the card row has been laid out before a test
     * reads it.
     */
    private fun home() = Robolectric.buildActivity(SectionActivity::class.java,
        SectionActivity.createIntent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), "home", "test")).setup().get()
    /**
     * Walks three levels of first children down from the content root to reach the row. Every
     * child of the row is cast to SectionCardView, so any other view there throws
     * ClassCastException.
     */
    private fun SectionActivity.cards(): List<SectionCardView> {
        val row = ((findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        return (0 until row.childCount).map { row.getChildAt(it) as SectionCardView }
    }
    private val SectionCardView.cover get() = findViewById<ImageView>(R.id.load_more_album)
    private val SectionCardView.badge get() = findViewById<View>(R.id.service_badge)
    /**
     * The resource id recorded by Robolectric for the cover's drawable. Tests compare it with the
     * logo and toc drawables to tell card kinds apart.
     */
    private fun SectionCardView.art() = org.robolectric.Shadows.shadowOf(cover.drawable).createdFromResId
    /**
     * nextStartedActivity removes the intent it returns from the queue, so each call checks one
     * launch. It returns null when nothing was started.
     */
    private fun SectionActivity.openedId() = shadowOf(this).nextStartedActivity?.getStringExtra(SectionActivity.EXTRA_SECTION_ID)

    @Test
    fun theHomeCarouselShowsTheUsersSectionsAndEachClickOpensItsKind() {
        // The impression list is global, so it is cleared to keep reports from earlier tests out
        // of the comparison.
        ImpressionTracker.impressions.clear()
        // The six cards are expected in this order: three followed sections, then three opened
        // ones.
        followed("topic/tech")
        followed("magazine/mine")
        followed("topic/story") { cover = true }
        opened("feed/for-you") { metadata().profileSectionId = "user/ada" }
        opened("topic/old") { isHidden = true }
        opened("topic/plain")
        val activity = home()
        val cards = activity.cards()
        // Only the hidden section's cover, the fifth card, is GONE.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE), cards.map { it.cover.visibility })
        val logo = flipboard.app.R.drawable.flipboard
        val toc = flipboard.app.R.drawable.toc_white
        assertEquals(listOf(logo, toc, toc, toc, logo, logo), cards.map { it.art() })
        // Even at this width only the first and last cards are expected to be reported: the three
        // toc-art cards and the hidden card are not.
        assertEquals(listOf(cards[0].cover, cards[5].cover), ImpressionTracker.impressions)

        cards[0].cover.performClick()
        assertEquals("topic/tech", activity.openedId())

        cards[1].cover.performClick()
        // A magazine click shows a dialog, and only choosing its first item opens the magazine.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals("magazine/mine", activity.openedId())

        cards[2].cover.performClick()
        val cover = shadowOf(activity).nextStartedActivity
        // Section(id, id) made the title equal to the id, so the cover card passes "topic/story"
        // as both extras.
        assertEquals(listOf("topic/story", "topic/story"), listOf(cover.getStringExtra(SectionActivity.EXTRA_SECTION_ID), cover.getStringExtra(SectionActivity.EXTRA_TITLE)))

        cards[3].cover.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals("View profile", menu.getItem(0).title)
        // A feed with a profile section id shows a popup menu whose first item opens that profile.
        menu.performIdentifierAction(menu.getItem(0).itemId, 0)
        assertEquals("user/ada", activity.openedId())
    }

    @Test
    @Config(qualifiers = "w320dp-h600dp")
    fun aCardIsReportedWhenScrolledIntoView() {
        ImpressionTracker.impressions.clear()
        // Six sections at 320dp wide: the first four cards are expected to be on screen, as the
        // next assertion shows.
        repeat(6) { followed("topic/t$it") }
        val cards = home().cards()
        assertEquals(cards.take(4).map { it.cover }, ImpressionTracker.impressions)
        (cards[0].parent.parent as View).scrollTo(10_000, 0)
        // Scrolling the row's scroll container far past its end reports the remaining two cards in
        // order, and it does not report the first four again.
        assertEquals(cards.map { it.cover }, ImpressionTracker.impressions)
    }

    @Test
    fun aMagazineNotFoundAmongTheFollowedAndAPlainOpenedSectionDoNothing() {
        val activity = home()
        // The card is not attached to the row. bind is called directly, and its second argument is
        // true.
        val card = SectionCardView(activity)
        card.bind(opened("magazine/theirs"), true)
        card.cover.performClick()
        card.bind(opened("feed/plain") { isHidden = true }, true)
        card.cover.performClick()
        // A magazine that is opened but not followed shows no dialog, and a hidden feed opens
        // nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(activity.openedId())
    }

    @Test
    fun coversAreActionableOnlyAsUserOrSearchSectionsAndTheBadgeShowsForUsersWhenAsked() {
        val card = SectionCardView(home())
        // The logo art serves as the sign that a cover section is actionable. User and search ids
        // get it, topic ids do not.
        val actionable = listOf("user/ada", "search/cats", "topic/cats").map { id ->
            card.bind(followed(id) { cover = true }, true)
            card.art() == flipboard.app.R.drawable.flipboard
        }
        assertEquals(listOf(true, true, false), actionable)
        card.bind(followed("user/bob"), true)
        // The badge shows only for a user section bound with true. It is GONE when the flag is
        // false or the section is not a user section.
        assertEquals(View.VISIBLE, card.badge.visibility)
        card.bind(followed("user/cy"), false)
        assertEquals(View.GONE, card.badge.visibility)
        card.bind(followed("topic/dogs"), true)
        assertEquals(View.GONE, card.badge.visibility)
    }
}
