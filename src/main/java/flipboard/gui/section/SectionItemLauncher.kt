package flipboard.gui.section

import analytics.UsageTracker
import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import features.FeatureToggles
import flipboard.gui.section.CustomTabsLauncher as PromotedItemLauncher
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AlbumLauncher
import launcher.ItemIntentFactory
import launcher.VideoLauncher
import resources.TransitionResources
import sectionitems.AdSectionItem
import sectionitems.AlbumItem
import sectionitems.ArticleItem
import sectionitems.EmptyItem
import sectionitems.LayoutItem
import sectionitems.PromotedItem
import sectionitems.SectionItem
import sectionitems.SourceLinkedItem
import sectionitems.TrackableItem
import sectionitems.VideoItem

/**
 * Launches a [SectionItem] that was tapped on in a section.
 *
 * @param item The [SectionItem][SectionItem] the user tapped on.
 * @param section The [Section] that contained the tapped-on item.
 * @param carouselPosition Optional position, stored as the round-up carousel position on the item intent.
 * @param activity The activity holding the section.
 * @param launchedByFlipboard If true, an item opened through a plain item intent gets the
 * "launched_by_flipboard_activity" and "opened_from_seneca" extras.
 * @param navFrom The string that describes source of the tap ("section", "section-item", etc.).
 * @param isPromoted Flag passed along to the item intent.
 * @param intentFlag Flag passed along to the item intent.
 * @param filter Optional usage filter passed along to the opened screen.
 */
fun openItem(
    item: SectionItem<FeedItem>,
    section: Section,
    carouselPosition: Int? = null,
    activity: FlipboardActivity,
    launchedByFlipboard: Boolean,
    view: View?,
    navFrom: String,
    isPromoted: Boolean = false,
    intentFlag: Boolean = false,
    filter: UsageEvent.Filter? = null
){
    // Promoted items take the commentary launcher only while the toggle is on; otherwise they go
    // through the same dispatch as any other item.
    if (item is PromotedItem && FeatureToggles.isPromotedItemLaunchingEnabled()) {
        PromotedItemLauncher
            .openItemWithCommentary(
                item = item,
                section = section,
                activity = activity,
                launchedByFlipboard = launchedByFlipboard,
                view = view,
                navFrom = navFrom,
                filter = filter
            )
    } else {

        dispatchItem(
            item = item,
            section = section,
            carouselPosition = carouselPosition,
            activity = activity,
            launchedByFlipboard = launchedByFlipboard,
            view = view,
            navFrom = navFrom,
            intentFlag = intentFlag,
            isPromoted = isPromoted,
            filter = filter
        )
    }
}

internal fun dispatchItem(
    item: SectionItem<FeedItem>,
    section: Section,
    carouselPosition: Int? = null,
    activity: FlipboardActivity,
    launchedByFlipboard: Boolean,
    view: View?,
    navFrom: String,
    intentFlag: Boolean = false,
    isPromoted: Boolean = false,
    filter: UsageEvent.Filter? = null
) {
    // Ad items are unwrapped to the item they carry; the original item is still used for its data.
    var resolvedItem: SectionItem<*> = item
    // Stays null unless the item is an ad carrying Ad data. The launch paths below receive it so
    // they can attach ad tracking.
    var ad : Ad? = null
    if (item is AdSectionItem<*>) {
        // Without ad data, no click is tracked and the item is not unwrapped. The ad item itself
        // then goes through the branches below.
        val realAd : Ad? = item.adData
        if (realAd != null) {
            // The click is tracked before either the deeplink or the inner item opens, so both
            // paths count it.
            AdManager.trackAdClick(item.clickUrl, item.clickTrackingUrls, realAd, false)
            ad = realAd

            if (realAd.deeplink_clicks) {
                when {
                    item.deeplinkUrl == null -> Unit
                    else -> {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.deeplinkUrl))
                        try {
                            activity.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                        }
                    }
                }
                // A deeplink ad opens only the external view intent, and nothing when it has no
                // link or no app can open it. The inner item is never launched.
                return
            }
            resolvedItem = item.innerItem
        }
    }
    // Empty items open nothing.
    if (resolvedItem is EmptyItem<*>){
        return
    }
    else if (resolvedItem is ArticleItem) {
        // A "layout" source is reported as "section_item" for article launches only. Every other
        // branch passes navFrom unchanged.
        val displayArticleNavFrom = if (navFrom == "layout") "section_item" else navFrom
        SectionLaunchHelper.createFromLink(resolvedItem.validSectionLink, ad, section).startSection(activity,displayArticleNavFrom,section.sectionId,resolvedItem.id,filter = filter)
    }
    else if (resolvedItem is AlbumItem) {
        // The album is built from the outer item's feed item, not from resolvedItem. For an ad,
        // that is the ad wrapper's data.
        AlbumLauncher.launchAlbum(item.feedItem, activity, "item-album")
    }
    else if (resolvedItem is LayoutItem) {
        LayoutItemOpener.open(ItemNavigation(activity, section, "layout_item", filter = filter), ContentRequest.ContentRequestOptions(item.feedItem, showDetail = true))

    }
    else if (FlipboardManager.instance.isDetailLaunchEnabled() && resolvedItem !is VideoItem<*>) {
        val intent = ItemIntentFactory.createItemIntent(activity, item.id, section.sectionId, navFrom, intentFlag,filter)
        launchWithAnimation(intent, item, ad, section, carouselPosition, activity, view, isPromoted)
    }
    else if (resolvedItem is VideoItem<*>) {
        val sectionId = section.sectionId
        // When the section's meta has the video icon flag, no remote id is passed to the player.
        val remoteId = if (section.meta.videoIcon) null else item.sectionLink?.remoteId
        VideoLauncher.playVideo(
            activity,
            sectionId,
            remoteId,
            item.feedItem.idString,
            item.feedItem,
            item.feedItem.videoUrl,
            navFrom,
            true,
            false,
            filter = filter
        )
    }
    else {
        // Only trackable items log a tap here. The position is always sent as 0.
        if (resolvedItem is TrackableItem) {
            UsageTracker.logItemTap(section, item.feedItem, 0)
        }
        startItemIntent(activity, section, item, ad, carouselPosition, launchedByFlipboard, view, navFrom, isPromoted, intentFlag,filter)
    }
}

private fun startItemIntent(
    activity: FlipboardActivity,
    section: Section,
    item: SectionItem<FeedItem>,
    ad: Ad?,
    carouselPosition: Int?,
    launchedByFlipboard: Boolean,
    view: View?,
    navFrom: String,
    intentFlag: Boolean,
    isPromoted: Boolean,
    filter: UsageEvent.Filter?
) {
    // Same item intent as the detail-launch path, plus the launched-by extras when requested.
    val intent = ItemIntentFactory.createItemIntent(activity, item.id, section.sectionId, navFrom, intentFlag,filter)
    if (launchedByFlipboard) {
        intent.putExtra("launched_by_flipboard_activity", activity.launchedByFlipboardActivity)
        // Both extras are added together, and only when the caller sets launchedByFlipboard.
        intent.putExtra("opened_from_seneca", true)
    }
    launchWithAnimation(intent, item, ad, section, carouselPosition, activity, view, isPromoted)
}

private fun launchWithAnimation(
    intent: Intent,
    item: SectionItem<FeedItem>,
    ad: Ad?,
    section: Section,
    carouselPosition: Int?,
    activity: FlipboardActivity,
    view: View?,
    isPromoted: Boolean
) {
    // Always written, so the opened screen sees an explicit false for items that are not promoted.
    intent.putExtra("extra_item_promoted", isPromoted)
    if (carouselPosition != null) {
        // Left out entirely when no carousel position was given.
        intent.putExtra("position_in_round_up_item_carousel", carouselPosition)
    }
    // The intent refers to the item by id. An item the section doesn't hold yet (for example, one
    // reached through an ad) is added first so the section contains it.
    if (section.findItemById(item.id) == null) {
        section.addItems(listOf(item.feedItem))
    }
    if (FlipboardManager.instance.isDetailLaunchEnabled() && view != null) {
        // Scales up from the tapped view's own bounds: offset 0,0, with the view's full width and
        // height.
        val animation =
            ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height)
        ItemIntentFactory.startItemActivityWithOptions(
            activity,
            item.feedItem,
            section,
            intent,
            20034,
            animation.toBundle()
        )
    } else {
        // Without a view, or with detail launch off, the activity starts with no scale animation.
        ItemIntentFactory.startItemActivity(
            activity,
            item.feedItem,
            section,
            intent,
            20034
        )
        if (item is SourceLinkedItem<*>) {
            // The slide-in transition and the source link's crv tracking happen only on this
            // non-animated path.
            activity.overridePendingTransition(TransitionResources.ANIM_SLIDE_IN_RIGHT, 0)
            val sourceLink = item.sourceLink
            if (sourceLink != null) {
                val crvId = sourceLink.crvId
                if (crvId != null) {
                    AdManager.trackAdUrl(crvId, ad, true, false)
                }
            }
        }
    }
}
