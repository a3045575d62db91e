package socialcard

import com.flipboard.data.models.ValidSectionLink
import flipboard.toolbox.usage.UsageEvent
import mentions.MentionSuggestion

/** What the commentary sheet shows: comments, likes or flips. Intents carry it as its ordinal. */
enum class ContentRequest { COMMENTS, LIKES, FLIPS }

/** An item's commentary as the sheet needs it, built by CommentaryConverter.buildParams. */
class SocialCardData(
    val canChat: Boolean,
    val id: String,
    val socialActivityId: String,
    val service: String,
    val serviceName: String?,
    val item: SocialCardItem,
    val flipAttribution: SocialCardFlip?,
    val sectionIdToReportWhenFlagged: String?,
    val sectionId: String,
    val sectionTitle: String?,
    val isInline: Boolean,
    val itemSectionRemoteId: String?,
    val navFrom: String,
    val filter: UsageEvent.Filter?,
) {
    /** The people of the thread that a mention can name; filled as the comments load. */
    val participants = linkedSetOf<MentionSuggestion>()
}

class SocialCardItem(
    val title: String?,
    val text: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val attribution: String?,
    val imageUrl: String?,
    val isStatus: Boolean,
    val isFlipAttribution: Boolean,
)

class SocialCardFlip(
    val text: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val authorDisplayName: String?,
    val authorImageUrl: String?,
    val magazineTitle: String?,
    val dateCreated: Long?,
    val isStatus: Boolean,
    val isMainItem: Boolean,
)
