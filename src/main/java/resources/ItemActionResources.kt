package resources

/** The views of the custom tab's toolbar (the item rows' action bar too). */
object Ids {
    val likeButton = R.id.like_button
    val likeCount = R.id.like_count
    val commentButton = R.id.comment_button
    val commentCount = R.id.comment_count
    val flipButton = R.id.flip_button
    val flipCount = R.id.flip_count
    val shareButton = R.id.share_button
}

object Layouts {
    val customTabsToolbar = R.layout.custom_tabs_toolbar
}

object Colors {
    /** The tint of an action icon that has no icon of its own for the state shown. */
    val actionSelected = R.color.action_selected
}

object TransitionResources {
    val ANIM_SLIDE_IN_RIGHT = R.anim.slide_in_right
}
