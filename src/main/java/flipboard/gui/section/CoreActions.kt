package flipboard.gui.section

import resources.R

enum class ActionType { LIKE, COMMENT, FLIP, SHARE, EXTERNAL_REPOST, MASTODON_BOOST }

/** Which actions an item offers, after its service: the app's own, Mastodon's, or another's (external). */
enum class CoreActionsConfiguration {
    FLIPBOARD, MASTODON, EXTERNAL;

    companion object {
        fun create(service: String) = when (service) {
            "flipboard" -> FLIPBOARD
            "mastodon" -> MASTODON
            else -> EXTERNAL
        }
    }
}

/** An action button: what it does, its icons, and whether a count of zero shows. */
class CoreAction(val actionType: ActionType, val iconResId: Int, val selectedIconResId: Int = 0, val countVisibility: Visibility = Visibility.VISIBLE) {
    val hasSelectedIcon get() = selectedIconResId != 0

    enum class Visibility { VISIBLE, INVISIBLE_IF_ZERO }
}

object CoreActions {
    val like = CoreAction(ActionType.LIKE, R.drawable.ic_like, R.drawable.ic_like_selected, CoreAction.Visibility.INVISIBLE_IF_ZERO)
    val mastodonLike = CoreAction(ActionType.LIKE, R.drawable.ic_favorite, R.drawable.ic_favorite_selected, CoreAction.Visibility.INVISIBLE_IF_ZERO)
    val comment = CoreAction(ActionType.COMMENT, R.drawable.ic_comment)
    val flip = CoreAction(ActionType.FLIP, R.drawable.ic_flip, countVisibility = CoreAction.Visibility.INVISIBLE_IF_ZERO)
    val flipboardShare = CoreAction(ActionType.SHARE, R.drawable.ic_share)
    val mastodonShare = CoreAction(ActionType.MASTODON_BOOST, R.drawable.ic_boost)
    val externalShare = CoreAction(ActionType.EXTERNAL_REPOST, R.drawable.ic_repost)
}

/** The state of an item's actions: like, comment, flip (its shares) and link. */
class CoreActionStates {
    class State {
        var count = 0
        var isSelected = false
        var isEnabled = true
        var isVisible = true
    }

    private var config = CoreActionsConfiguration.FLIPBOARD
    val configuration get() = config
    val likeState = State()
    val commentState = State()
    val flipState = State()
    private val linkState = State()

    fun configuration() = config
    fun setConfiguration(configuration: CoreActionsConfiguration) {
        config = configuration
    }
    fun likes() = likeState
    fun comments() = commentState
    fun shares() = flipState
    fun links() = linkState
}
