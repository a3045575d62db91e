@file:Suppress("UNUSED_PARAMETER")

package socialcard

import com.flipboard.data.models.ValidSectionLink
import flipboard.toolbox.usage.UsageEvent
import mentions.MentionSuggestion

/** What the commentary sheet shows: comments, likes or flips. Intents carry it as its ordinal. */
enum class ContentRequest { COMMENTS, LIKES, FLIPS }

/** An item's commentary as the sheet needs it, built by CommentaryConverter.buildParams; it keeps only what the sheet reads. */
class SocialCardData(
    val canChat: Boolean,
    val id: String,
    val socialActivityId: String,
    service: String,
    serviceName: String?,
    val item: SocialCardItem,
    val flipAttribution: SocialCardFlip?,
    sectionIdToReportWhenFlagged: String?,
    sectionId: String,
    val sectionTitle: String?,
    isInline: Boolean,
    itemSectionRemoteId: String?,
    navFrom: String,
    filter: UsageEvent.Filter?,
) {
    /** The people of the thread that a mention can name; filled as the comments load. */
    val participants = linkedSetOf<MentionSuggestion>()
}

class SocialCardItem(
    val title: String?,
    val text: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val attribution: String?,
    imageUrl: String?,
    val isStatus: Boolean,
    isFlipAttribution: Boolean,
)

class SocialCardFlip(
    val text: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val authorDisplayName: String?,
    authorImageUrl: String?,
    val magazineTitle: String?,
    dateCreated: Long?,
    isStatus: Boolean,
    val isMainItem: Boolean,
)
