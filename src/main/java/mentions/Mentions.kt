package mentions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A person a comment can mention: the id of their section and their name. */
data class MentionSuggestion(val id: String, val name: String) {
    /** How the mention reads in a comment. */
    val text get() = "@$name"
}

/** A comment draft and the mentions it holds. */
data class MentionState(val text: String = "", val mentions: List<MentionSuggestion> = emptyList())

@Composable
fun MentionSuggestionItem(suggestion: MentionSuggestion, onClick: () -> Unit) {
    Text(suggestion.name, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp))
}
