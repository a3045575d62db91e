package resources

/** String ids that the app's code names through this object. */
object Strings {
    val createFlipLabel = R.string.create_flip_label

    // item actions
    val comment = R.string.action_comment
    val flip = R.string.action_flip
    val share = R.string.action_share
    val boost = R.string.action_boost
    val externalRepost = R.string.action_external_repost
}
