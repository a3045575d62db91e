/*
 * Hosts a section in a ViewPager whose pages come from a SectionPaginator. The paginator pushes
 * each new page list through its callback, which replaces groups and makes the adapter rebuild
 * every page. Page selection and the pager's size go back to the paginator, and its state is saved
 * into and restored from the activity's bundle. The home section also gets a horizontal carousel
 * of the user's other sections above the title.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.doOnLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import flipboard.app.R
import flipboard.app.flipping.FlipEventBus
import flipboard.gui.section.Group
import flipboard.gui.section.ItemRowView
import flipboard.gui.section.item.VideoItemView
import flipboard.gui.section.openItem
import flipboard.model.FeedItem
import sectionitems.toSectionItem
import flipboard.gui.section.SectionCardView
import flipboard.gui.section.SectionPaginator
import flipboard.gui.section.UsageTracker
import flipboard.gui.section.sectionViewUsage
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import viewpager.BasePagerAdapter

/**
 * Shows one section: its title, then the pages its [paginator] makes, one per pager page. The
 * loading header and the end-of-feed footer say so; every other page lists its items, each opened
 * by a tap.
 */
class SectionActivity : FlipboardActivity() {
    /**
     * Assigned in onCreate before the adapter is attached; itemView reads its section, so no page
     * can be built before then.
     */
    lateinit var paginator: SectionPaginator
    lateinit var pager: ViewPager
    /**
     * The pages the adapter shows, read by position; the paginator's callback replaces the whole
     * list.
     */
    private var groups: List<Group> = emptyList()
    /**
     * Index of the last selected page, kept so the next selection can find the group being left;
     * it starts at 0.
     */
    private var currentPage = 0

    private val pagerAdapter = object : BasePagerAdapter() {
        override fun getCount() = groups.size

        override fun isViewFromObject(view: View, obj: Any) = view === obj

        // Marks every page as stale on notifyDataSetChanged, so the pager destroys and re-creates
        // all pages from the new groups instead of keeping views at old positions.
        override fun getItemPosition(obj: Any) = PagerAdapter.POSITION_NONE

        // Each call builds a new vertical list: header and footer pages show one string, any other
        // page one view per item in order.
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val group = groups[position]
            val page = LinearLayout(container.context).apply { orientation = LinearLayout.VERTICAL }
            when (group.pageType) {
                Group.PageType.HEADER -> page.addView(TextView(container.context).apply { text = getString(R.string.section_loading) })
                Group.PageType.FOOTER -> page.addView(TextView(container.context).apply { text = getString(R.string.section_end_of_feed) })
                else -> group.items.forEach { page.addView(itemView(it)) }
            }
            container.addView(page)
            return page
        }

        // The page view is its own key (isViewFromObject compares identity), so removing it from
        // the container is all the cleanup.
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An intent without a section id opens the home section.
        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID) ?: Section.HOME_ID
        val user = FlipboardManager.instance.user
        // An unknown id gets a new hidden section added to the user, so a later lookup by the same
        // id finds it instead of making another.
        val section = user.getSectionById(sectionId)
            ?: Section(sectionId, intent.getStringExtra(EXTRA_TITLE)).also { it.isHidden = true; user.addSection(it) }
        // The title falls back from the section's title to the intent's title, then to the home
        // string for the home id, else to the raw id: an id "foo" with no titles shows "foo".
        val title = section.title ?: intent.getStringExtra(EXTRA_TITLE)
            ?: if (sectionId == Section.HOME_ID) getString(R.string.home_title) else sectionId
        pager = ViewPager(this).apply { id = R.id.section_pager }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            if (section.isMainline) addView(homeCarousel())
            addView(TextView(context).apply { text = title })
            // Height 0 with weight 1 lets the pager take all the space left under the carousel and
            // title.
            addView(pager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })

        val allowsFullPageAds = FlipboardManager.instance.setting("allow_full_page_ads", R.bool.allow_full_page_ads)
        // The callback swaps in the new page list and notifies the adapter, which re-creates every
        // page because of POSITION_NONE.
        paginator = SectionPaginator(section, { groups = it; pagerAdapter.notifyDataSetChanged() }, false, this,
            allowsFullPageAds, UsageTracker(sectionViewUsage, section), intent.getStringExtra(EXTRA_NAV_FROM) ?: "", true)
        paginator.restoreState(savedInstanceState)
        // The adapter holds the restored pages before the pager restores its page.
        groups = paginator.groups
        pager.adapter = pagerAdapter
        // Every layout change, the first included, passes the pager's size in pixels to the
        // paginator.
        pager.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ -> paginator.setViewSize(view.width, view.height) }
        paginator.entered = true
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // The group being left is captured before currentPage changes; the paginator then
            // hears of the new page and the landing before the flip away from the old one. Moving
            // from 2 to 3 ends with onGroupFlippedAwayFrom(groups[2]); getOrNull yields null when
            // the list has shrunk below the old index.
            override fun onPageSelected(position: Int) {
                val left = groups.getOrNull(currentPage)
                currentPage = position
                paginator.setCurrentPage(position)
                paginator.onPageLanded(position)
                left?.let(paginator::onGroupFlippedAwayFrom)
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Only the start of a drag posts; settling and idle post nothing, so a page change
                // made in code posts no FLIP_STARTED.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) FlipEventBus.post(FlipEventBus.Event(FlipEventBus.EventType.FLIP_STARTED))
            }
        })
    }

    /** A video's view, or the plain row with its action bar for any other item; a tap opens the item. */
    private fun itemView(item: FeedItem): View {
        val section = paginator.section
        // A video item gets a VideoItemView bound to the section (passed twice), any other item an
        // ItemRowView.
        val view = if (item.isVideo) VideoItemView(this).apply { bind(section, section, item) } else ItemRowView(this, section, item)
        view.setOnClickListener { openItem(item.toSectionItem(), section, activity = this, launchedByFlipboard = true, view = it, navFrom = "section") }
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The paginator's saved keys are merged into the activity's bundle, which onCreate hands
        // back to restoreState.
        outState.putAll(paginator.saveState())
    }

    override fun onDestroy() {
        // The paginator is destroyed before the activity's own teardown runs.
        paginator.destroy()
        super.onDestroy()
    }

    /**
     * The home section's carousel: a card for each of the user's other sections, followed or opened.
     * Once laid out, and on each scroll, each card is told when it comes on or goes off screen.
     */
    private fun homeCarousel(): View {
        val user = FlipboardManager.instance.user
        val row = LinearLayout(this)
        // Mainline sections are filtered out so the home carousel never lists home itself; each
        // card is added to the row as it is made.
        val cards = (user.sections + user.openedSections).filter { !it.isMainline }.map { section ->
            SectionCardView(this).also { it.bind(section, true); row.addView(it) }
        }
        // The last reported visibility of each card, by index; every card starts as not shown.
        val shown = BooleanArray(cards.size)
        // A card is told only when its visibility differs from the stored one, and its return
        // value becomes the stored state; a card scrolling into view with shown false gets
        // onVisibilityChanged(true), and if it returns false it is told again on the next report.
        fun report() = cards.forEachIndexed { i, card ->
            card.getLocalVisibleRect(Rect()).let { if (it != shown[i]) shown[i] = card.onVisibilityChanged(it) }
        }
        // The first report waits for layout, when cards have sizes and getLocalVisibleRect can
        // tell which are on screen.
        row.doOnLayout { report() }
        return HorizontalScrollView(this).apply { addView(row); setOnScrollChangeListener { _, _, _, _, _ -> report() } }
    }

    companion object {
        const val EXTRA_SECTION_ID = "sid"
        const val EXTRA_TITLE = "title"
        const val EXTRA_NAV_FROM = "nav_from"
        const val EXTRA_SERVICE = "service"
        const val EXTRA_METRIC_VALUES = "metric_values"
        const val EXTRA_SECTION_FROM = "section_from"
        const val EXTRA_FILTER = "filter"

        /**
         * onCreate reads only the section id, title and nav-from extras; the rest travel in the
         * intent, null values included.
         */
        fun createIntent(context: Context, sectionId: String, navFrom: String, title: String? = null, service: String? = null,
                         metricValues: String? = null, sectionFrom: Boolean = false, filter: UsageEvent.Filter? = null): Intent =
            Intent(context, SectionActivity::class.java)
                .putExtra(EXTRA_SECTION_ID, sectionId)
                .putExtra(EXTRA_NAV_FROM, navFrom)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_SERVICE, service)
                .putExtra(EXTRA_METRIC_VALUES, metricValues)
                .putExtra(EXTRA_SECTION_FROM, sectionFrom)
                .putExtra(EXTRA_FILTER, filter)
    }
}
