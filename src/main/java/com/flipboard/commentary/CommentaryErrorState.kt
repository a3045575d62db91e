package com.flipboard.commentary

import mentions.MentionSuggestion

/** A failed server call, shown once as a toast and then cleared. */
sealed class CommentaryErrorState {
    object None : CommentaryErrorState()
    class Error(val error: Throwable) : CommentaryErrorState()
}

/** The mention that names this source's author: its link's section under its label. */
val CommentarySource.mention: MentionSuggestion?
    get() = link?.let { MentionSuggestion(it.id, label ?: it.title.orEmpty()) }
