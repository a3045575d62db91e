package flipboard.gui.section

import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import flipboard.json.JsonSerializer
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.Section

/** A page layout that holds [numberOfItems] items. */
data class PageTemplate(val name: String, val numberOfItems: Int)

/** The group item whose children a page shows. */
class FranchiseMeta(val item: FeedItem?)

/**
 * One page of a section: its items laid out by [template]. Header and footer pages have no items;
 * an ad page carries its [ad]. [pagebox] is the area the items fill, when laid out for a size.
 */
class Group(val sectionId: String, val template: PageTemplate, val items: List<FeedItem>, val pageType: PageType) : Parcelable {
    enum class PageType { HEADER, FOOTER, REGULAR, FAVORITE_COVER, AD }

    var ad: AdManager.AdHolder? = null
    var franchiseMeta: FranchiseMeta? = null
    var pagebox: Rect? = null

    /** A page brand-safe ads may sit next to. */
    val isBrandSafetyOk get() = pageType == PageType.REGULAR && items.all { it.brand_safe }

    constructor(section: Section, template: PageTemplate, items: List<FeedItem>, pageType: PageType) :
        this(section.sectionId, template, items, pageType)

    constructor(section: Section, template: PageTemplate, item: FeedItem, pageType: PageType) :
        this(section.sectionId, template, listOf(item), pageType)

    /** A regular page laid out in [width] x [height], or in [pagebox] when not [fitToView]. */
    @Suppress("UNUSED_PARAMETER")
    constructor(section: Section, template: PageTemplate, items: List<FeedItem>, pagebox: Rect?, fitToView: Boolean, width: Int, height: Int, isFirstPage: Boolean) :
        this(section.sectionId, template, items, PageType.REGULAR) {
        this.pagebox = if (fitToView) Rect(0, 0, width, height) else pagebox
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(sectionId)
        dest.writeString(template.name)
        dest.writeInt(template.numberOfItems)
        dest.writeString(JsonSerializer.toJson(items))
        dest.writeString(pageType.name)
        dest.writeString(franchiseMeta?.item?.let { JsonSerializer.toJson(it) })
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Group> {
        override fun createFromParcel(source: Parcel): Group {
            val group = Group(source.readString()!!, PageTemplate(source.readString()!!, source.readInt()),
                JsonSerializer.fromJson(source.readString()!!, Array<FeedItem>::class.java).toList(), PageType.valueOf(source.readString()!!))
            source.readString()?.let { group.franchiseMeta = FranchiseMeta(JsonSerializer.fromJson(it, FeedItem::class.java)) }
            return group
        }

        override fun newArray(size: Int) = arrayOfNulls<Group>(size)
    }
}

/** The largest asset that fits in [width] x [height]; the smallest one when none fits and [allowLarger]. */
fun Ad?.getBestAssetToDisplay(width: Int, height: Int, allowLarger: Boolean): Ad.Asset? {
    val assets = this?.assets ?: return null
    return assets.filter { it.width <= width && it.height <= height }.maxByOrNull { it.width * it.height }
        ?: if (allowLarger) assets.minByOrNull { it.width * it.height } else null
}
