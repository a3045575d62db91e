/*
 * Opens a Compose screen whose presenter is chosen by an integer extra in the launching Intent.
 * createCommentaryIntent packs the section id, item id, display type and two flags. onCreate reads
 * them back, looks up the section and item through FlipboardManager's user, and builds a
 * CommentaryPresenter. The presenter's Content becomes the activity's Compose content, and its
 * optional LifecycleObserver is registered in onCreate and removed in onDestroy. Both enums travel
 * as ordinals, so reordering either one changes what existing intents decode to.
 */
package com.flipboard.composeMigration

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.lifecycle.LifecycleObserver

import com.flipboard.composeMigration.presenter.CommentaryPresenter

import commentary.ContentRequest as CommentaryDisplayType

import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager

/**
 * BaseActivity for constructing a presenter class deriving from ComposePresenter.
 *
 * Creating a new presenter:
 *
 *   1.) Add enum to PresenterType
 *   2.) Create a new static builder method similar to [createCommentaryIntent] using the new enum
 *   3.) Within onCreate create your presenter and add it to the view.
 */
open class ComposePresenterActivity: FlipboardActivity() {

    /**
     * Both fields are set only in onCreate, so calling getPageName before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var presenterType: PresenterType
    private lateinit var composePresenter: ComposePresenter

    companion object {
        private const val EXTRA_PRESENTER_TYPE = "extra_presenter_type"
        private const val EXTRA_NAV_FROM = "extra_nav_from"
        private const val EXTRA_ITEM_ID = "extra_item_id"
        private const val EXTRA_SECTION_ID = "extra_section_id"
        private const val EXTRA_COMMENTARY_DISPLAY_TYPE = "extra_commentary_display_type"
        private const val EXTRA_EXPAND_COMMENT_ON_OPEN = "extra_expand_comment_on_open"
        private const val EXTRA_IS_MAGAZINE_COMMENT = "extra_is_magazine_comment"

        fun createCommentaryIntent(
            context: Context?,
            itemId: String?,
            sectionId: String,
            commentaryDisplayType: CommentaryDisplayType,
            expandCommentOnOpen: Boolean,
            isInline: Boolean,
            navFrom: String?,
        ): Intent {
            return createBaseIntent(context, PresenterType.Commentary, navFrom).apply {
                putExtra(EXTRA_SECTION_ID, sectionId)
                putExtra(EXTRA_ITEM_ID, itemId)
                // Only the ordinal is stored, and onCreate indexes values() with it. A value
                // outside the enum's range throws ArrayIndexOutOfBoundsException.
                putExtra(EXTRA_COMMENTARY_DISPLAY_TYPE, commentaryDisplayType.ordinal)
                putExtra(EXTRA_EXPAND_COMMENT_ON_OPEN, expandCommentOnOpen)
                // isInline is stored under the magazine-comment key and read back into isInline.
                putExtra(EXTRA_IS_MAGAZINE_COMMENT, isInline)
            }
        }

        private fun createBaseIntent(context: Context?, type: PresenterType, navFrom: String?): Intent {
            return Intent(context, ComposePresenterActivity::class.java).apply {
                putExtra(EXTRA_PRESENTER_TYPE, type.ordinal)
                putExtra(EXTRA_NAV_FROM, navFrom)
            }
        }
    }

    private enum class PresenterType {
        Commentary,
    }

    interface ComposePresenter {
        @Composable
        fun Content()
        /**
         * This is called once in onCreate and again in onDestroy. If it returns a different
         * instance the second time, the first observer stays registered.
         */
        fun getObserver(): LifecycleObserver?
    }

    override fun getPageName(): String {
        return when (presenterType) {
            PresenterType.Commentary -> "commentary_sheet"
        }
    }

    override fun finish() {
        super.finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = requireNotNull(intent.extras)

        // A missing type extra reads as -1, getOrNull turns that into null, and requireNotNull
        // throws IllegalArgumentException. An unknown type therefore fails at once.
        presenterType =
            requireNotNull(
                PresenterType.values().getOrNull(bundle.getInt(EXTRA_PRESENTER_TYPE, -1))
            )
        // createBaseIntent accepts a null navFrom, but here it is required. An intent built with
        // null navFrom makes onCreate throw.
        val navFrom = requireNotNull(bundle.getString(EXTRA_NAV_FROM))

        when (presenterType) {
            PresenterType.Commentary -> {
                val flipboardManager = FlipboardManager.instance
                val section = flipboardManager.user.let { user ->
                    user.findSectionById(requireNotNull(bundle.getString(EXTRA_SECTION_ID)))
                }
                // The item id extra may be null. It is passed as is, and a null lookup result
                // throws.
                val item = requireNotNull(
                    section.findItemById(
                        bundle.getString(EXTRA_ITEM_ID)
                    )
                )
                // This read has no default, so a missing extra gives 0 and selects the first
                // display type.
                val commentaryDisplayType = bundle.getInt(EXTRA_COMMENTARY_DISPLAY_TYPE).let { CommentaryDisplayType.values()[it] }
                val expandCommentOnOpen = bundle.getBoolean(EXTRA_EXPAND_COMMENT_ON_OPEN, false)
                val isInline = bundle.getBoolean(EXTRA_IS_MAGAZINE_COMMENT, false)

                composePresenter = CommentaryPresenter(this, item, section, commentaryDisplayType, expandCommentOnOpen, isInline, navFrom)
            }
        }

        // Whatever getObserver() returns is passed to lifecycle::addObserver here and to
        // lifecycle::removeObserver in onDestroy.
        composePresenter.getObserver()?.let(lifecycle::addObserver)
        setContent {
            composePresenter.Content()
        }
    }

    override fun onDestroy() {
        // The observer is removed before super.onDestroy.
        composePresenter.getObserver()?.let(lifecycle::removeObserver)
        super.onDestroy()
    }

}
