/*
 * Holds the state of one item's comment sheet, and initialize must run before anything else reads
 * it. initialize stores the item and loads the first page; loadMoreComments appends later pages,
 * and a post or a confirmed report, delete or block reloads the thread as far as it was loaded.
 * Every server call goes through call, which turns an IOException into errorState and clears
 * isLoading when the call ends. All three confirmation dialogs share one target comment. A post
 * the server holds back as toxic keeps a retry in heldBack until it is force-posted.
 */
package com.flipboard.commentary

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import commentary.CommentThread
import commentary.CommentaryItemParams
import commentary.ContentRequest
import commentary.emptyCommentThread
import flipboard.gui.section.ActionDispatcher
import flipboard.service.FlipboardManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mentions.MentionState
import ui.CommentaryConverter.convertCommentary
import java.io.IOException

/** Runs [block] on the IO dispatcher: the content server's calls block. */
internal suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

/** The comment thread of one item: loading, paging, posting and the confirmations of the sheet. */
class CommentaryViewModel : ViewModel() {
    /**
     * A getter, so the content service is looked up on every use.
     */
    private val server get() = FlipboardManager.instance.contentService

    /**
     * Set only by initialize. Reading canComment, or starting any server call before then, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var commentaryItem: CommentaryItemParams
        private set
    var isFullScreen = false
        private set
    lateinit var navFrom: String
        private set
    var contentRequest by mutableStateOf(ContentRequest.COMMENTS)
        private set
    var isLoading by mutableStateOf(true)
        private set
    /**
     * load keeps the first offset comments in here and replaces the rest with the fetched page.
     */
    private val thread = MutableStateFlow(emptyCommentThread())
    val commentThread: StateFlow<CommentThread> = thread
    private val count = MutableStateFlow(0)
    val commentCount: StateFlow<Int> = count
    private val error = MutableStateFlow<CommentaryErrorState>(CommentaryErrorState.None)
    val errorState: StateFlow<CommentaryErrorState> = error
    /** The comment being replied to. */
    var selectedSource by mutableStateOf<CommentarySource?>(null)
        private set
    val canComment get() = commentaryItem.canChat

    var showToxicCommentDialog by mutableStateOf(false)
        private set
    var toxicCommentMessage by mutableStateOf("")
        private set
    /**
     * Repeats the last post with force set to true. It is set before every post and cleared once a
     * post goes through without a warning.
     */
    private var heldBack: (() -> String?)? = null

    var showReportConfirmation by mutableStateOf(false)
        private set
    var showDeleteConfirmation by mutableStateOf(false)
        private set
    var showBlockUserConfirmation by mutableStateOf(false)
        private set
    /**
     * Shared by the report, delete and block confirmations, so a later request replaces the
     * comment of an earlier one.
     */
    private var target: Commentary? = null

    fun initialize(item: CommentaryItemParams, fullScreen: Boolean, navFrom: String, request: ContentRequest) {
        commentaryItem = item
        isFullScreen = fullScreen
        this.navFrom = navFrom
        contentRequest = request
        call { load(0, PAGE_SIZE) }
    }

    fun selectSource(source: CommentarySource?) {
        selectedSource = source
    }

    fun loadMoreComments() = call { load(thread.value.comments.size, PAGE_SIZE) }

    /** Posts [text]; a comment the server holds back as toxic waits for [postToxicComment]. */
    fun postComment(text: String, mentionState: MentionState) {
        // Only a reply to a comment (a CommentaryRef) gets a parent id; any other source, or none,
        // posts at the top level.
        val parentId = (selectedSource as? CommentarySource.CommentaryRef)?.commentary?.id
        val mentionIds = mentionState.mentions.map { it.id }
        // The text, parent id and mentions are captured now, so a forced retry sends exactly this
        // comment even if the selection changes meanwhile.
        val post = { force: Boolean -> server.postComment(commentaryItem.socialActivityId, text, parentId, mentionIds, force) }
        heldBack = { post(true) }
        // The server answers with a warning string when it holds the comment back, or null when
        // the comment is posted; posted handles both cases.
        call { posted(io { post(false) }) }
    }

    fun postToxicComment() {
        showToxicCommentDialog = false
        // With nothing held back, the dialog still closes but nothing is posted.
        heldBack?.let { call { posted(io(it)) } }
    }

    fun dismissToxicCommentDialog() {
        showToxicCommentDialog = false
    }

    fun requestReport(comment: Commentary) {
        target = comment
        showReportConfirmation = true
    }

    fun requestDelete(comment: Commentary) {
        target = comment
        showDeleteConfirmation = true
    }

    fun requestBlockUser(comment: Commentary) {
        target = comment
        showBlockUserConfirmation = true
    }

    fun confirmReport() = confirmed { server.reportComment(commentaryItem.socialActivityId, it.id) }
    fun confirmDelete() = confirmed { server.deleteComment(commentaryItem.socialActivityId, it.id) }
    /**
     * For a comment without a userid nothing is sent, but the thread is still reloaded.
     */
    fun confirmBlockUser() = confirmed { comment -> comment.userid?.let(server::blockUser) }

    fun dismissReportConfirmation() = dismissConfirmations()
    fun dismissDeleteConfirmation() = dismissConfirmations()
    fun dismissBlockUserConfirmation() = dismissConfirmations()

    fun clearError() {
        error.value = CommentaryErrorState.None
    }

    fun sectionLinkClickHandler(context: Context, link: ValidSectionLink, navFrom: String) {
        ActionDispatcher.openSectionLink(context, link, navFrom)
    }

    private fun posted(warning: String?) {
        if (warning != null) {
            toxicCommentMessage = warning
            showToxicCommentDialog = true
        } else {
            heldBack = null
            // A new comment (not a reply) goes to the top: one more is loaded so none drops out.
            reload(if ((selectedSource as? CommentarySource.CommentaryRef)?.commentary?.id == null) 1 else 0)
            // Cleared only after the reply check above has read it; clearing it first would count
            // every reply as a new top-level comment.
            selectedSource = null
        }
    }

    private fun confirmed(action: (Commentary) -> Unit) {
        // Nothing happens once the confirmation has already been dismissed and target is null.
        val comment = target ?: return
        // The dialogs close and target clears before the call starts; the comment is kept in the
        // local val.
        dismissConfirmations()
        call {
            io { action(comment) }
            // reload starts its own call, so the reload runs as a separate coroutine after the
            // action finishes.
            reload()
        }
    }

    private fun dismissConfirmations() {
        showReportConfirmation = false
        showDeleteConfirmation = false
        showBlockUserConfirmation = false
        target = null
    }

    /** Reloads the thread as far as it was loaded, and [added] comments more. */
    private fun reload(added: Int = 0) = call { load(0, maxOf(PAGE_SIZE, thread.value.comments.size + added)) }

    /**
     * Fetches limit comments starting at offset, keeps the first offset comments already loaded,
     * and puts the page after them. Example: with 3 loaded, loadMoreComments uses offset 3 and
     * limit 3. After a new top-level post with 6 loaded, reload uses offset 0 and limit max(3, 7)
     * = 7. The non-null mentions of each fetched comment and its direct replies are appended to
     * commentaryItem.participants.
     */
    private suspend fun load(offset: Int, limit: Int) {
        val page = io { server.comments(commentaryItem.socialActivityId, offset, limit) }
        val comments = page.comments.map { it.convertCommentary() }
        // hasMoreComments comes from the page, not from counting.
        thread.value = CommentThread(thread.value.comments.take(offset) + comments, page.hasMore)
        // The total comes from the server, so it can exceed the number of comments loaded.
        count.value = page.commentCount
        (comments + comments.flatMap { it.replies.orEmpty() })
            .mapNotNullTo(commentaryItem.participants) { CommentarySource.CommentaryRef(it, it.authorDisplayName).mention }
    }

    /** Runs a server call; a failure becomes the error state. */
    private fun call(block: suspend () -> Unit) {
        // Launched in viewModelScope, so the calls are cancelled when the view model is cleared.
        // Only an IOException becomes the error state.
        viewModelScope.launch {
            try {
                block()
            } catch (e: IOException) {
                error.value = CommentaryErrorState.Error(e)
            } finally {
                // Runs on success and on failure alike.
                isLoading = false
            }
        }
    }

    companion object {
        /**
         * The first load and each loadMoreComments fetch 3 comments; reload never asks for fewer
         * than 3.
         */
        const val PAGE_SIZE = 3
    }
}
