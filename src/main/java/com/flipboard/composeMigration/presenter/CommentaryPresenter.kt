/*
 * Drives a Compose bottom sheet that shows the comments, likes or flips of one feed item, with an
 * input bar for writing a comment. The constructor builds the item parameters once and hands them
 * to four activity-scoped view models (commentary, likes, flips, mentions), which hold the state;
 * the composables read their flows and flags and send user actions back. CommentSheet is the root:
 * it shows a loading list, or, once loading ends, the content picked by the view model's content
 * request above the bottom bar. Reply, mention and link clicks go through private helpers that
 * keep the selected source and its mention in step. The lifecycle observer saves the mention state
 * on pause so that init can restore it.
 */
package com.flipboard.composeMigration.presenter

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelLazy
import button.FlipboardButtonColors
import button.FlipboardTextButton
import com.flipboard.commentary.CommentaryErrorState
import com.flipboard.commentary.CommentarySource
import com.flipboard.commentary.CommentaryViewModel
import com.flipboard.commentary.FlipsCommentaryViewModel
import com.flipboard.commentary.LikesCommentaryViewModel
import com.flipboard.commentary.mention
import com.flipboard.composeMigration.ComposePresenterActivity
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.mentions.MentionsViewModel
import commentary.CommentCountHeader
import commentary.CommentInput
import commentary.CommentItem
import commentary.CommentThread
import presenter.compose.CommentaryComposables
import commentary.CommentaryItemParams
import commentary.ContentRequest
import commentary.FlipAttributionHeader
import commentary.FlipItem
import commentary.FlipsCountHeader
import commentary.ItemHeader
import commentary.LikeItem
import commentary.LikesCountHeader
import commentary.ReplyingToBanner
import commentary.StatusItemHeader
import commentary.emptyCommentThread
import dialog.FlipboardAlertDialog
import flipboard.model.FeedItem
import flipboard.service.Section
import flows.rememberFlowWithLifecycle
import kotlinx.coroutines.CoroutineScope
import mentions.MentionSuggestion
import mentions.MentionSuggestionItem
import resources.R
import theme.FlipboardTheme
import ui.CommentaryConverter

class CommentaryPresenter(
    private val activity: ComponentActivity,
    item: FeedItem,
    section: Section,
    commentaryDisplayType: ContentRequest,
    fullScreen: Boolean,
    isInline: Boolean,
    navFrom: String
) : ComposePresenterActivity.ComposePresenter {

    /**
     * Assigned on each composition of CommentSheet. Because it is lateinit, reading it before
     * CommentSheet has composed throws UninitializedPropertyAccessException.
     */
    private lateinit var coroutineScope: CoroutineScope

    /**
     * Each read goes through the lazy below. The first read fetches or creates the model in the
     * activity's ViewModelStore, and later reads return that same instance.
     */
    private val commentaryVm: CommentaryViewModel
        get() = commentaryViewModel.value
    /**
     * Scoped to the activity's ViewModelStore rather than to this presenter, so presenters built
     * in the same activity share one instance of each of these view models, and the instances
     * outlive a configuration change.
     */
    private val commentaryViewModel: Lazy<CommentaryViewModel> =
        ViewModelLazy(CommentaryViewModel::class,
            { activity.viewModelStore }, { activity.defaultViewModelProviderFactory },
            { activity.defaultViewModelCreationExtras })
    private val mentionsVm: MentionsViewModel
        get() = mentionsViewModel.value
    private val mentionsViewModel: Lazy<MentionsViewModel> =
        ViewModelLazy(MentionsViewModel::class,
            { activity.viewModelStore }, { activity.defaultViewModelProviderFactory },
            { activity.defaultViewModelCreationExtras })
    private val likesVm: LikesCommentaryViewModel
        get() = likesViewModel.value
    private val likesViewModel: Lazy<LikesCommentaryViewModel> =
        ViewModelLazy(LikesCommentaryViewModel::class,
            { activity.viewModelStore }, { activity.defaultViewModelProviderFactory },
            { activity.defaultViewModelCreationExtras })
    private val flipsVm: FlipsCommentaryViewModel
        get() = flipsViewModel.value
    private val flipsViewModel: Lazy<FlipsCommentaryViewModel> =
        ViewModelLazy(FlipsCommentaryViewModel::class,
            { activity.viewModelStore }, { activity.defaultViewModelProviderFactory },
            { activity.defaultViewModelCreationExtras })

    /**
     * Runs at construction, so all four view models are created and initialized before Content is
     * first composed. The commentary model is initialized first, and the other three receive the
     * same params object.
     */
    init {
        // A null result from the converter aborts construction with IllegalArgumentException, so
        // none of the view models is initialized without params.
        val commentaryItem: CommentaryItemParams = CommentaryConverter.buildParams(
            activity,
            item,
            section,
            isInline,
            navFrom,
            null
        )
            ?: throw IllegalArgumentException("Unable to generate Commentary item")

        commentaryVm.initialize(commentaryItem, fullScreen, navFrom, commentaryDisplayType)
        likesVm.initialize(commentaryItem)
        flipsVm.initialize(commentaryItem)

        // setup mentions
        val mentionState = CommentaryComposables.getMentionState(commentaryItem.id)
        // The mention state is looked up by item id, the same key that getObserver writes under.
        mentionsVm.initialize(commentaryItem.participants, mentionState)
    }

    /**
     * The opt-in is needed because stickyHeader is experimental in the foundation library.
     */
    @OptIn(ExperimentalFoundationApi::class)
    private fun showHeaders(
        listScope: LazyListScope,
        commentaryItem: CommentaryItemParams,
        showInHeader: Boolean,
        expandHeader: Boolean
    ) {
        // Status items get an ordinary row that scrolls away. Every other item gets a sticky
        // header that stays pinned at the top while the list scrolls beneath it.
        if (commentaryItem.item.isStatus) {
            // These fixed keys are safe because each LazyColumn in this class calls showHeaders
            // exactly once, so no key is added twice.
            listScope.item(key = "contextStatusHeader") {
                StatusItemHeader(commentaryItem, showInHeader, onSectionLinkClick = { link -> openLink(link) })
            }
        } else {
            listScope.stickyHeader(key = "contextItemHeader") {
                ItemHeader(commentaryItem)
            }
        }
        // the flip attribution is only shown when requested by the caller
        if (expandHeader) {
            // When expandHeader is true but the item has no flip attribution, no row is added. The
            // likes and flips sheets pass false; the comments and loading lists pass true.
            val flip = commentaryItem.flipAttribution
            if (flip != null) {
                listScope.item(key = "flipAttribution") {
                    FlipAttributionHeader(flip, commentaryItem, showInHeader, onSectionLinkClick = { link -> openLink(link) })
                }
            }
        }
    }

    /**
     * Adds one row per comment, keyed by comment id. LazyColumn rejects duplicate keys, so ids
     * must be unique within the thread; stable keys also let rows keep their state when the list
     * changes.
     */
    private fun commentsList(
        listScope: LazyListScope,
        expandReplies: Boolean,
        prependText: String?,
        comments: List<Commentary>
    ) {
        listScope.items(comments, key = { comment -> comment.id }) { comment ->
            CommentItem(
                comment = comment,
                prependText = prependText,
                expandReplies = expandReplies,
                onReplyClick = { source -> selectMention(source) },
                onMentionClick = { mention, links -> openMentionLink(mention, links) },
                onSectionLinkClick = { link -> openLink(link) }
            )
        }
    }

    /**
     * Selecting a suggestion only informs the mentions model. The suggestion list is rendered only
     * while that model's suggestions flow holds a non-empty list.
     */
    private fun mentionSuggestionsList(listScope: LazyListScope, suggestions: List<MentionSuggestion>) {
        listScope.items(suggestions, key = { suggestion -> suggestion.id }) { suggestion ->
            MentionSuggestionItem(suggestion, onClick = { mentionsVm.selectSuggestion(suggestion) })
        }
    }

    /**
     * The button only asks the commentary model for more comments. It is added only while the
     * thread reports hasMoreComments.
     */
    private fun moreCommentsItem(listScope: LazyListScope) {
        listScope.item(key = "loadMoreCommentsButton") {
            FlipboardTextButton(
                text = stringResource(R.string.load_more_comments),
                onClick = { commentaryVm.loadMoreComments() },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                colors = FlipboardButtonColors.secondary()
            )
        }
    }

    /**
     * The count comes from the commentary model's commentCount flow, not from the size of the
     * loaded thread, so this code does not tie the two together.
     */
    private fun commentCountItem(listScope: LazyListScope, count: Int) {
        listScope.item(key = "commentCount") {
            CommentCountHeader(count)
        }
    }

    @Composable
    override fun Content() {
        FlipboardTheme {
            CommentSheet()
        }
    }

    /**
     * Lists who liked the item. The likes flow starts from an empty list, so the count header
     * reads 0 until the first emission.
     */
    @Composable
    fun LikesSheetContent() {
        val commentaryItem = commentaryVm.commentaryItem
        val fullScreen = commentaryVm.isFullScreen
        val likes by rememberFlowWithLifecycle(likesVm.likes).collectAsState(initial = emptyList())
        val errorState = likesVm.errorState.collectAsState()
        // The error is shown as a toast and then cleared through the likes model instead of
        // through the commentary model's default clearError.
        if (errorState.value != CommentaryErrorState.None) {
            DisplayGenericCommentaryError(errorState.value, likesVm::clearError)
        }
        val listState = rememberLazyListState()
        Column(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                showHeaders(this, commentaryItem, fullScreen, false)
                item(key = "likesCount") {
                    LikesCountHeader(likes.size)
                }
                // Rows are keyed by like id, and LazyColumn requires these ids to be unique.
                items(likes, key = { like -> like.id }) { like ->
                    LikeItem(like, commentaryItem, onSectionLinkClick = { link -> openLink(link) })
                }
            }
        }
    }

    /**
     * Has the same structure as LikesSheetContent but is fed by the flips model and its own error
     * state.
     */
    @Composable
    fun FlipsSheetContent() {
        val commentaryItem = commentaryVm.commentaryItem
        val fullScreen = commentaryVm.isFullScreen
        val flips by rememberFlowWithLifecycle(flipsVm.flips).collectAsState(initial = emptyList())
        val errorState = flipsVm.errorState.collectAsState()
        if (errorState.value != CommentaryErrorState.None) {
            DisplayGenericCommentaryError(errorState.value, flipsVm::clearError)
        }
        val listState = rememberLazyListState()
        Column(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                showHeaders(this, commentaryItem, fullScreen, false)
                item(key = "flipsCount") {
                    FlipsCountHeader(flips.size)
                }
                // No key is given here, so rows are identified by position. A flip inserted
                // earlier in the list shifts the identity of every row after it.
                items(flips) { flip ->
                    FlipItem(flip, onSectionLinkClick = { link -> openLink(link) })
                }
            }
        }
    }

    /**
     * Renders the comment thread, or only the mention suggestions while the mentions model offers
     * any. The two never share the list.
     */
    @Composable
    fun CommentsSheetContent(
        modifier: Modifier = Modifier,
        commentThread: CommentThread,
        mentionSuggestions: List<MentionSuggestion>,
        commentCount: Int,
        commentaryErrorState: CommentaryErrorState
    ) {
        val commentaryItem = commentaryVm.commentaryItem
        val fullScreen = commentaryVm.isFullScreen
        val listState = rememberLazyListState()
        // listState is remembered once, so switching between suggestions and the thread keeps one
        // scroll state across both layouts.
        LazyColumn(
            modifier = modifier.background(colorResource(R.color.comment_sheet_background)),
            state = listState,
            // suggestions are laid out from the bottom, next to the input bar
            reverseLayout = mentionSuggestions.isNotEmpty()
        ) {
            if (mentionSuggestions.isNotEmpty()) {
                mentionSuggestionsList(this, mentionSuggestions)
            } else {
                // From top to bottom: headers, the count, the comments and then the load-more
                // button. Replies are always expanded, and no text is prepended.
                showHeaders(this, commentaryItem, fullScreen, true)
                commentCountItem(this, commentCount)
                commentsList(this, true, null, commentThread.comments)
                if (commentThread.hasMoreComments) {
                    moreCommentsItem(this)
                }
            }
        }
        // The dialogs come after the list in the same composable, and each one is driven by its
        // own view model flag. The generic error uses the commentary model's clearError.
        DisplayBlockUserConfirmationDialogIfPresent()
        DisplayDeleteConfirmationDialogIfPresent()
        DisplayReportConfirmationDialogIfPresent()
        DisplayToxicCommentDialogIfPresent()
        DisplayGenericCommentaryError(commentaryErrorState)
    }

    @Composable
    fun CommentSheetContent(
        modifier: Modifier = Modifier,
        commentThread: CommentThread,
        mentionSuggestions: List<MentionSuggestion>,
        commentCount: Int,
        genericErrorState: CommentaryErrorState
    ) {
        // Only the COMMENTS branch uses these parameters, because likes and flips collect their
        // own flows. Any other ContentRequest value renders nothing, which leaves only the bottom
        // bar.
        when (commentaryVm.contentRequest) {
            ContentRequest.COMMENTS -> {
                CommentsSheetContent(modifier, commentThread, mentionSuggestions, commentCount, genericErrorState)
            }
            ContentRequest.LIKES -> {
                LikesSheetContent()
            }
            ContentRequest.FLIPS -> {
                FlipsSheetContent()
            }
            else -> {
            }
        }
    }

    @Composable
    fun CommentSheet() {
        // rememberCoroutineScope returns the same scope while CommentSheet stays in composition,
        // so reassigning it on recomposition keeps the same object.
        coroutineScope = rememberCoroutineScope()
        val isLoading = commentaryVm.isLoading
        // The thread and the suggestions are collected before the loading branch, so they are
        // subscribed even while the progress list shows. They start from empty placeholders.
        val commentThread by rememberFlowWithLifecycle(commentaryVm.commentThread)
            .collectAsState(initial = emptyCommentThread())
        val mentionSuggestions by rememberFlowWithLifecycle(mentionsVm.suggestions)
            .collectAsState(initial = emptyList())
        // collectAsState without an initial value works on a StateFlow, so the count and the error
        // start from their current values instead of placeholders.
        val commentCount = commentaryVm.commentCount.collectAsState().value
        val errorState = commentaryVm.errorState.collectAsState().value
        if (isLoading) {
            // only the headers and a progress indicator while loading
            LazyColumn(
                modifier = Modifier.fillMaxSize().background(colorResource(R.color.comment_sheet_background)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                showHeaders(this, commentaryVm.commentaryItem, commentaryVm.isFullScreen, true)
                // The progress row is the only row in this list without a key.
                item {
                    CircularProgressIndicator(Modifier.padding(16.dp))
                }
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                // weight(1f) gives the content all the height left after the bottom bar measures
                // its wrapped height. The input bar therefore stays at the bottom while the list
                // fills the rest.
                CommentSheetContent(
                    Modifier.fillMaxWidth().weight(1f),
                    commentThread,
                    mentionSuggestions,
                    commentCount,
                    errorState
                )
                // Once loading ends, the bottom bar is shown for every content request, including
                // likes and flips.
                BottomBar(Modifier.fillMaxWidth())
            }
        }
    }

    @Composable
    fun BottomBar(modifier: Modifier = Modifier) {
        val focusManager = LocalFocusManager.current
        Surface(modifier = modifier.wrapContentHeight(), elevation = 8.dp) {
            Column {
                val replyTarget = commentaryVm.selectedSource
                if (replyTarget != null) {
                    // A null label shows an empty name. Cancelling the banner drops the
                    // reply mention and the selected source together.
                    ReplyingToBanner(replyTarget.label ?: "", { clearMention() })
                }
                // Both the text and the mention state live in the mentions model. Each edit goes
                // to onTextChanged, and the field re-renders from textFieldValue.
                CommentInput(
                    commentaryVm.canComment,
                    mentionsVm.textFieldValue.value,
                    mentionsVm.mentionState.value,
                    { value -> mentionsVm.onTextChanged(value) },
                    {
                        // Posting reads the text and mention state as they are at the moment of
                        // the tap, and focus is cleared after the call.
                        commentaryVm.postComment(mentionsVm.textFieldValue.value.text, mentionsVm.mentionState.value)
                        focusManager.clearFocus()
                    },
                    commentaryVm.selectedSource
                )
            }
        }
    }

    @Composable
    private fun DisplayToxicCommentDialogIfPresent() {
        val focusManager = LocalFocusManager.current
        AnimatedVisibility(visible = commentaryVm.showToxicCommentDialog) {
            // the focus is kept when the comment is posted anyway
            var shouldClearFocus = remember { true }
            FlipboardAlertDialog(
                onConfirmClick = {
                    shouldClearFocus = false
                    commentaryVm.postToxicComment()
                },
                confirmButtonText = stringResource(R.string.toxic_comment_confirm),
                dismissButtonText = stringResource(R.string.toxic_comment_dismiss),
                onDismissClick = {
                    commentaryVm.dismissToxicCommentDialog()
                    if (shouldClearFocus) {
                        focusManager.clearFocus()
                    }
                },
                title = { Text(stringResource(R.string.toxic_comment_title)) },
                text = { Text(commentaryVm.toxicCommentMessage) }
            )
        }
    }

    @Composable
    private fun DisplayReportConfirmationDialogIfPresent() {
        // The dialog stays up while showReportConfirmation is true. Neither button hides it
        // directly; each one only calls the view model.
        AnimatedVisibility(visible = commentaryVm.showReportConfirmation) {
            FlipboardAlertDialog(
                onConfirmClick = { commentaryVm.confirmReport() },
                confirmButtonText = stringResource(R.string.report),
                onDismissRequest = { commentaryVm.dismissReportConfirmation() },
                dismissButtonText = stringResource(R.string.cancel),
                title = { Text(stringResource(R.string.report_comment_title)) },
                text = { Text(stringResource(R.string.report_comment_message)) }
            )
        }
    }

    /**
     * Shows a toast during composition and then clears the error through [clearError] (by default
     * the commentary view model's), so the recomposition that follows sees None and does not show it again.
     */
    @Composable
    private fun DisplayGenericCommentaryError(errorState: CommentaryErrorState, clearError: () -> Unit = commentaryVm::clearError) {
        // Example: an error whose message is null or whitespace shows the generic_error string,
        // and any other message is shown as it is.
        when (errorState) {
            is CommentaryErrorState.Error -> {
                var message: String? = errorState.error.message
                message = if (message.isNullOrBlank()) activity.getString(R.string.generic_error) else errorState.error.message
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                clearError()
            }
            CommentaryErrorState.None -> {
            }
        }
    }

    @Composable
    private fun DisplayDeleteConfirmationDialogIfPresent() {
        // Follows the report dialog's pattern, driven by showDeleteConfirmation.
        AnimatedVisibility(visible = commentaryVm.showDeleteConfirmation) {
            FlipboardAlertDialog(
                onConfirmClick = { commentaryVm.confirmDelete() },
                confirmButtonText = stringResource(R.string.delete),
                onDismissRequest = { commentaryVm.dismissDeleteConfirmation() },
                dismissButtonText = stringResource(R.string.cancel),
                title = { Text(stringResource(R.string.delete_comment_title)) },
                text = { Text(stringResource(R.string.delete_comment_message)) }
            )
        }
    }

    @Composable
    private fun DisplayBlockUserConfirmationDialogIfPresent() {
        // Follows the same pattern, driven by showBlockUserConfirmation.
        AnimatedVisibility(visible = commentaryVm.showBlockUserConfirmation) {
            FlipboardAlertDialog(
                onConfirmClick = { commentaryVm.confirmBlockUser() },
                confirmButtonText = stringResource(R.string.block_user),
                onDismissRequest = { commentaryVm.dismissBlockUserConfirmation() },
                dismissButtonText = stringResource(R.string.cancel),
                title = { Text(stringResource(R.string.block_user_title)) },
                text = { Text(stringResource(R.string.block_user_message)) }
            )
        }
    }

    /**
     * A null link list does nothing. Otherwise only the first link whose id equals the mention id
     * is opened, and no match does nothing.
     */
    private fun openMentionLink(mention: MentionSuggestion, sectionLinks: List<ValidSectionLink>?) {
        if (sectionLinks != null) {
            // open the section link that belongs to the clicked mention, if there is one
            val link: ValidSectionLink? = sectionLinks.firstOrNull { it.id == mention.id }
            if (link != null) {
                openLink(link)
            }
        }
    }

    private fun selectMention(source: CommentarySource) {
        // Clearing first removes the earlier reply target's mention, so switching replies does not
        // leave that mention behind.
        clearMention()
        val mention = source.mention
        if (mention != null) {
            // A source without a mention still becomes the reply target; no mention is added for
            // it.
            mentionsVm.addMention(mention, true)
        }
        // set the commentary being selected here
        commentaryVm.selectSource(source)
    }

    private fun clearMention() {
        // The selected source is read before the reset below, because its mention is needed to
        // remove it.
        val source: CommentarySource? = commentaryVm.selectedSource
        if (source != null) {
            val mention = source.mention
            if (mention != null) {
                // clear out the previous mention
                mentionsVm.removeMention(mention)
            }
        }
        // clear the selected commentary
        commentaryVm.selectSource(null)
    }

    /**
     * Every link click in this sheet ends here and passes the activity along with the navFrom held
     * by the commentary model.
     */
    private fun openLink(link: ValidSectionLink) {
        commentaryVm.sectionLinkClickHandler(activity, link, commentaryVm.navFrom)
    }

    /**
     * Each onPause saves the current mention state under the item id, so a presenter built later
     * for the same item (a reopened sheet, or the same sheet after a rotation) restores it in init.
     */
    override fun getObserver(): DefaultLifecycleObserver {
        return object : DefaultLifecycleObserver {
            override fun onPause(owner: LifecycleOwner) {
                // The save happens before super. onPause is the only callback this observer
                // overrides.
                CommentaryComposables.saveMentionState(
                    commentaryVm.commentaryItem.id,
                    mentionsVm.mentionState.value
                )
                super.onPause(owner)
            }
        }
    }
}
