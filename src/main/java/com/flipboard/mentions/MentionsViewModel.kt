package com.flipboard.mentions

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import mentions.MentionState
import mentions.MentionSuggestion

/** The comment input: its text, the mentions in it and the suggestions for the mention being typed. */
class MentionsViewModel : ViewModel() {
    private var participants: Collection<MentionSuggestion> = emptyList()
    val textFieldValue = mutableStateOf(TextFieldValue())
    val mentionState = mutableStateOf(MentionState())
    private val shown = MutableStateFlow<List<MentionSuggestion>>(emptyList())
    val suggestions: StateFlow<List<MentionSuggestion>> = shown

    /** [participants] are read as they grow; [saved] is the item's draft from an earlier sheet. */
    fun initialize(participants: Collection<MentionSuggestion>, saved: MentionState?) {
        this.participants = participants
        saved?.let { setText(it.text, it.mentions) }
    }

    fun onTextChanged(value: TextFieldValue) {
        textFieldValue.value = value
        mentionState.value = MentionState(value.text, mentionState.value.mentions.filter { it.text in value.text })
        val query = typedMention(value)
        shown.value = if (query == null) emptyList() else participants.filter { it.name.startsWith(query, ignoreCase = true) }
    }

    /** Replaces the mention being typed with [suggestion]. */
    fun selectSuggestion(suggestion: MentionSuggestion) {
        val value = textFieldValue.value
        val start = value.selection.start - (typedMention(value)?.length ?: 0) - 1
        val before = value.text.substring(0, start) + suggestion.text + " "
        setText(before + value.text.substring(value.selection.start), mentionState.value.mentions + suggestion, before.length)
    }

    /** Adds [mention] to the start of the text, or else to its end. */
    fun addMention(mention: MentionSuggestion, atStart: Boolean) {
        val text = textFieldValue.value.text
        setText(if (atStart) mention.text + " " + text else "$text${mention.text} ", mentionState.value.mentions + mention)
    }

    fun removeMention(mention: MentionSuggestion) {
        setText(textFieldValue.value.text.replaceFirst(mention.text + " ", ""), mentionState.value.mentions - mention)
    }

    private fun setText(text: String, mentions: List<MentionSuggestion>, cursor: Int = text.length) {
        textFieldValue.value = TextFieldValue(text, TextRange(cursor))
        mentionState.value = MentionState(text, mentions)
        shown.value = emptyList()
    }

    /** The word after an "@" that starts a word and ends at the cursor, or null. */
    private fun typedMention(value: TextFieldValue): String? {
        val before = value.text.substring(0, value.selection.start)
        val at = before.lastIndexOf('@')
        if (at < 0 || (at > 0 && !before[at - 1].isWhitespace())) return null
        return before.substring(at + 1).takeIf { word -> word.none { it.isWhitespace() } }
    }
}
