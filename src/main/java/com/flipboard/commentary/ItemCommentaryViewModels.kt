/*
 * Loads one commentary list for an item, using the fetch lambda that a subclass passes in. The
 * lambda runs as an extension on the content service, on the IO dispatcher, and each result is
 * converted to the sheet's Commentary model. Likes and flips are the two subclasses: they pass
 * likes or flips and expose the shared entries flow under their own names. An IOException goes to
 * errorState and leaves the current list unchanged.
 */
package com.flipboard.commentary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Commentary
import commentary.CommentaryItemParams
import flipboard.service.ContentService
import flipboard.service.FlipboardManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ui.CommentaryConverter.convertCommentary
import java.io.IOException

/** One list of an item's commentary (its likes or its flips), loaded once per initialize. */
open class ItemCommentaryListViewModel(private val fetch: ContentService.(String) -> List<flipboard.model.Commentary>) : ViewModel() {
    private val list = MutableStateFlow<List<Commentary>>(emptyList())
    protected val entries: StateFlow<List<Commentary>> = list
    private val error = MutableStateFlow<CommentaryErrorState>(CommentaryErrorState.None)
    val errorState: StateFlow<CommentaryErrorState> = error

    fun initialize(item: CommentaryItemParams) {
        // A new load (as after a rotation) starts without the last one's error.
        clearError()
        viewModelScope.launch {
            try {
                // Every initialize launches a fresh load. The list is replaced only when the fetch
                // and its conversion succeed.
                list.value = io { FlipboardManager.instance.contentService.fetch(item.socialActivityId) }.map { it.convertCommentary() }
            } catch (e: IOException) {
                error.value = CommentaryErrorState.Error(e)
            }
        }
    }

    fun clearError() {
        error.value = CommentaryErrorState.None
    }
}

class LikesCommentaryViewModel : ItemCommentaryListViewModel({ likes(it) }) {
    val likes get() = entries
}

class FlipsCommentaryViewModel : ItemCommentaryListViewModel({ flips(it) }) {
    val flips get() = entries
}
