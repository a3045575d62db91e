package flipboard.gui.section

import analytics.UsageTracker
import android.content.Context
import android.content.Intent
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * A collection of functions for launching sections or entities that are represented by sections
 * (section links, content drawer items, search result items, etc.)
 */
class SectionLaunchHelper private constructor(private val section: Section) {

    /**
     * The Helper class is instantiated only via the companion's create*
     * methods.
     */
    /**
     * Build the intent that will launch the purpose-built activity for this section.
     *
     * @param context The context used for building the intent
     * @param navFrom A descriptor of the source of the tap that caused this intent
     * to be constructed.
     * @param intentInitializer A call that allows for additional initialization of the returned
     * intent.
     * @return An `Intent` that will display this section.
     */
    fun buildIntent(
        context: Context,
        navFrom: String,
        title: String? = null,
        service: String? = null,
        metricValues: String? = null,
        sectionFrom: Boolean = false,
        filter: UsageEvent.Filter? = null,
        intentInitializer: ((Intent) -> Unit)? = null): Intent {
        val sectionId = section.sectionId
        val intent : Intent
        // A service that needs login, with the user not logged in, gets the login screen instead.
        // On that path title, service, metric values, filter and the initializer are all ignored.
        if (FlipboardManager.instance.isServiceRequiringLogin(sectionId) &&
            !FlipboardManager.instance.userState.isLoggedInToService(sectionId)) {
            // The user is not logged-in into this service. Send him/her to the service login activity
            intent = Intent(context, ServiceLoginActivity::class.java)
            // The section id is what identifies the service to log in to.
            intent.putExtra("service", sectionId)
            intent.putExtra("extra_usage_login_opened_from", navFrom)
        }
        else {
            intent = SectionActivity.createIntent(context, sectionId, navFrom, title, service, metricValues, sectionFrom,filter)
            // The false flag is only written for a FlipboardActivity that was itself not launched
            // by one. Otherwise the extra is absent.
            if (context is FlipboardActivity && !context.launchedByFlipboardActivity) {
                intent.putExtra("launched_by_flipboard_activity", false)
            }
            if (intentInitializer != null) {
                // Runs last, so the initializer can override any extra set above.
                intentInitializer(intent)
            }
        }
        return intent
    }

    /** Launch a [SectionActivity] from the given `context` for the section described
     * by the [SectionLaunchHelper] instance.
     */
    fun openSection(context: Context, navFrom: String) {
        startSection(context, navFrom)
    }

    /**
     * Launch a [SectionActivity] from the given `context` for this section, with a title.
     *
     * @param context The context in which to build the intent that
     * launches the section.
     * @param navFrom A 'nav_from' indicator that describes the action that opened this
     * section.
     * @param title A title to display on the section's tab.
     * @param metricValues: optional value passed along to the section intent
     */
    fun openSectionWithTitle(context: Context, navFrom: String, title: String?, metricValues: String?) {
        startSection(context, navFrom, title, metricValues)
    }

    fun startSection(context: Context, navFrom: String, title: String? = null, metricValues: String? = null, service: String? = null, sectionFrom: Boolean = false, filter: UsageEvent.Filter? = null, intentInitializer: ((Intent) -> Unit)? = null) {
        context.startActivity(
            buildIntent(context, navFrom, title, service, metricValues, sectionFrom, filter, intentInitializer)
        )
    }

    companion object {

        /**
         * @param sectionLink: [ValidSectionLink] that represents a section, i.e. an item in a TOC
         * or sidebar.
         * @param ad: Optional description of an ad that's being represented by this section.
         * @param fromSection: Optional reference to the section containing an ad.
         * @return A helper that aids in building intents that will display this section.
         */
        @JvmStatic
        fun createFromLink(sectionLink: ValidSectionLink, ad: Ad? = null, fromSection: Section? = null): SectionLaunchHelper {
            // This is the one factory here that builds a new Section without looking it up in the
            // user's section repository; Section.fromSectionLink registers it there when none has its id.
            val section =  Section.fromSectionLink(sectionLink)
            if (ad != null) {
                // The ad fields are set only when an ad is given. The source section id is set
                // only when fromSection is also given.
                section.setAdId(ad.ad_id)
                section.setAdType(UsageTracker.getAdType(ad))
                fromSection?.let {
                    section.setAdFromSectionId(it.sectionId)
                }
                section.setAdMetricValues(ad.getMetricValues())
            }
            return SectionLaunchHelper(section)
        }

        @JvmStatic
        fun createFromContentDrawerItem(sectionItem: ContentDrawerListItemSection)
                : SectionLaunchHelper {
            // Make sure the section doesn't exist in the sections repository before creating a new section
            val sectionRepository = FlipboardManager.instance.userState
            // An existing section with the same remote id is reused, so the repository keeps a
            // single section per id.
            var section : Section? = sectionRepository.getSectionById(sectionItem.remoteid)
            if (section == null) {
                section = Section(sectionItem)
                sectionRepository.addSection(section)
            }
            return SectionLaunchHelper(section)

        }

        /**
         * @param sectionLink: [FeedSectionLink] that represents a section, i.e. a new section
         * @return A helper that aids in building intents that will display this section.
         */
        @JvmStatic
        fun createFromFeedLink(sectionLink: FeedSectionLink): SectionLaunchHelper {
            return createFromFeedLinkWithAd(sectionLink)
        }

        /**
         * @param sectionLink: [FeedSectionLink] that represents a section, i.e. a new section
         * @param ad: Optional description of an ad that's being represented by this section.
         * @param fromSection: Optional reference to the section containing an ad.
         * @return A helper that aids in building intents that will display this section.
         */
        @JvmStatic
        fun createFromFeedLinkWithAd(sectionLink: FeedSectionLink, ad: Ad? = null, fromSection: Section? = null)
                : SectionLaunchHelper {
            // Throws a NullPointerException if the link cannot be turned into a valid section
            // link.
            val validLink = sectionLink.toValidSectionLink()!!
            return createFromLink(validLink, ad, fromSection)
        }

        fun createFromSearchResult(searchResultItem: SearchResultItem)
                : SectionLaunchHelper {
            // Make sure the section doesn't exist in the sections repository before creating a new section
            val sectionRepository = FlipboardManager.instance.userState
            var section : Section? = sectionRepository.getSectionById(searchResultItem.remoteid)
            if (section == null) {
                section = Section(searchResultItem)
                sectionRepository.addSection(section)
            }
            return SectionLaunchHelper(section)
        }

        /**
         * Create a section launch helper from a table-of-contents section item.
         */
        fun createFromToc(tocSection: TocSection): SectionLaunchHelper {
            // Make sure the section doesn't exist in the sections repository before creating a
            // new section from the toc section
            val sectionRepository = FlipboardManager.instance.userState
            var section = sectionRepository.getSectionById(tocSection.getRemoteid())
            if (section == null) {
                section = Section(tocSection)
                sectionRepository.addSection(section)
            }
            return SectionLaunchHelper(section)
        }

        @JvmStatic
        fun createFromSection(section: Section): SectionLaunchHelper {
            val sectionRepository = FlipboardManager.instance.userState
            // A section already stored under this id is left as is. The given instance is still
            // what the helper uses.
            if (sectionRepository.getSectionById(section.sectionId) == null) {
                sectionRepository.addSection(section)
            }
            return SectionLaunchHelper(section)
        }

        /**
         * Create a section reference needed to launch a SectionActivity
         * that is represented by the given section ID.
         *
         * @param sectionId The Flipboard item id of the section.
         */
        @JvmStatic
        fun createFromSectionId(sectionId: String): SectionLaunchHelper {
            // Every other detail uses the defaults: service "flipboard", no ad, no metric values.
            return createFromSectionDetailsWithMap(sectionId)
        }

        /**
         * Create a section reference needed to launch a SectionActivity
         * that is identified by the given section ID.
         *
         * @param sectionId      The Flipboard item id of the section.
         * @param remoteId       The remote ID of the section.
         * @param title          The title of the section.
         * @param service        The Flipboard service that sourced the section.
         * @param logo           The remote URL of the section's logo.
         */
        @JvmStatic
        fun createFromSectionDetails(sectionId: String,
                                     remoteId: String?,
                                     title: String?,
                                     service: String?,
                            logo: String?)
                : SectionLaunchHelper {
            return createFromSectionDetailsWithMap(
                sectionId, remoteId, title, service, logo)
        }

        @JvmStatic
        fun createFromSectionDetailsWithAd(sectionId: String,
                                           remoteId: String?,
                                           title: String?,
                                           service: String?,
                                   logo: String?,
                                   ad: Ad?,
                                   fromSection: Section?)
                : SectionLaunchHelper {
            return createFromSectionDetailsWithMap(sectionId, remoteId, title,service, logo, ad, fromSection)
        }

        /**
         * Returns a SectionLaunchHelper that encapsulates the given reference (by ID)
         * to the section for which it is being used to create an intent
         * (via [SectionLaunchHelper.buildIntent]). The concrete
         * section attached to the SectionLaunchHelper will contain details provided via the other
         * parameters to this method.
         *
         * @param sectionId The Flipboard id of the section.
         * @param remoteId The (given) Flipboard remoteid of the section.
         * @param title The (given) title of the section.
         * @param service The (given) service of the section, "flipboard" by default.
         * @param imageUrl The (given) image of a section.
         * @param fromSection if not null, the section that will be used to update the ad metadata.
         * @param metricValues Optional metric values stored on the section
         */
        @JvmStatic
        fun createFromSectionDetailsWithMap(sectionId: String,
                                            remoteId: String? = null,
                                            title: String? = null,
                                            service: String? = "flipboard",
                                            imageUrl: String? = null,
                                            ad: Ad? = null,
                                            fromSection: Section? = null,
                                            metricValues: Map<String,Any>? = null) : SectionLaunchHelper {
            // Returns the stored section when one exists, so the given details may not replace
            // what is already stored.
            val section = FlipboardManager.instance.userState.getOrCreateSection(sectionId, remoteId, title, service, imageUrl, false)
            if (ad != null) {
                section.setAdId(ad.ad_id)
                section.setAdType(UsageTracker.getAdType(ad))
                fromSection?.let {
                    section.setAdFromSectionId(it.sectionId)
                }
                section.setAdMetricValues(ad.getMetricValues())
            }
            // Always called, so a null map replaces any metric values the section already had.
            section.setMetricValues(metricValues)
            return SectionLaunchHelper(section)
        }

        fun createFromTitledSection(
            sectionId: String, remoteId: String?, title: String,
            sidebarGroups: List<SidebarGroup>?,
            items: List<FeedItem> = emptyList()
        )
                : SectionLaunchHelper {
            // Items and sidebar groups are used only when no section with this id exists yet. An
            // existing section is reused unchanged.
            val section = FlipboardManager.instance.userState.getSectionById(sectionId)
                ?: return createFromSection(Section(sectionId, remoteId, title, items, sidebarGroups))
            return createFromSection(section)
        }
    }
}
