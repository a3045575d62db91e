package flipboard.model

/** A service an item can come from: what it calls liking ([likeAction], a string) and a share done on it. */
class ConfigService(val id: String, val likeAction: Int, private val shareAlertTitle: String?) {
    /** Null when the service tells nothing after a share. */
    fun pastTenseShareAlertTitle() = shareAlertTitle
}

/** An item's social activity: how many liked, commented on and flipped it, and whether the user liked it. */
class ItemCommentary(var likes: Int = 0, var comments: Int = 0, var flips: Int = 0, var liked: Boolean = false) {
    // The counts are the same in every section, the user's own included.
    fun likeCount(@Suppress("UNUSED_PARAMETER") sectionIsMine: Boolean) = likes
    fun commentCount() = comments
    fun shareCount(@Suppress("UNUSED_PARAMETER") sectionIsMine: Boolean) = flips
}
