package flipboard.service

import flipboard.model.ItemCommentary
import io.reactivex.Observable

object SocialManager {
    fun socialActivities() = SocialActivities
}

object SocialActivities {
    /** Looks the social activity [socialActivityId] up on the content server; nothing without an id. */
    fun socialActivity(socialActivityId: String?): Observable<ItemCommentary> =
        socialActivityId?.let { Observable.fromCallable { FlipboardManager.instance.contentService.socialActivity(it) } } ?: Observable.empty()
}
