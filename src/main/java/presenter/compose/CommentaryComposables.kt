/*
 * Supplies prebuilt composable lambdas that show commentary string resources as Text, and keeps
 * comment drafts in memory by item id. The first two lambdas need a LazyItemScope receiver, add
 * 32dp top padding and share one text color; the rest render a plain Text. Drafts go in through
 * saveMentionState and come back through getMentionState, which returns null until a draft is
 * saved for that id.
 */
package presenter.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.R
import mentions.MentionState
import theme.TextStyles

object CommentaryComposables {
    /**
     * This has a LazyItemScope receiver, so it can only be invoked as lazy list item content. The
     * same holds for centeredText.
     */
    val headerText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.commentary_header_text),
            modifier = Modifier.padding(
                start = 0.dp,
                top = 32.dp,
                end = 0.dp,
                bottom = 0.dp
            ),
            color = colorResource(R.color.commentary_text_color),
            style = TextStyles.Header.style()
        )
    }
    /**
     * Filling the width gives the inner Text room to be centered across the row.
     */
    val centeredText: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.CenterStart
        ) {
            // This child's align(Alignment.Center) overrides the Box's CenterStart content
            // alignment, so the text is centered horizontally, not placed at the start.
            Text(
                text = stringResource(R.string.commentary_centered_text),
                modifier = Modifier
                    .padding(
                        start = 0.dp,
                        top = 32.dp,
                        end = 0.dp,
                        bottom = 0.dp
                    )
                    .align(Alignment.Center),
                color = colorResource(R.color.commentary_text_color),
                style = TextStyles.Centered.style()
            )
        }
    }
    /**
     * Unlike headerText and centeredText, these take no receiver and fit any composable slot.
     */
    val lambda3: @Composable () -> Unit = {
        Text(text = stringResource(R.string.commentary_text_3))
    }
    val lambda4: @Composable () -> Unit = {
        Text(text = stringResource(R.string.commentary_text_4))
    }
    val lambda5: @Composable () -> Unit = {
        Text(text = stringResource(R.string.commentary_text_5))
    }
    val lambda6: @Composable () -> Unit = {
        Text(text = stringResource(R.string.commentary_text_3))
    }
    val lambda7: @Composable () -> Unit = {
        Text(text = stringResource(R.string.commentary_text_7))
    }
    val lambda8: @Composable () -> Unit = {
        Text(text = stringResource(R.string.commentary_text_3))
    }
    val lambda9: @Composable () -> Unit = {
        Text(text = stringResource(R.string.commentary_text_9))
    }

    /**
     * This is a plain map in a singleton, so its entries last as long as the process. Compose does
     * not observe it, so saving a draft triggers no recomposition.
     */
    private val mentionStates = mutableMapOf<String, MentionState>()

    /** The comment draft last saved for [itemId], or null. */
    fun getMentionState(itemId: String): MentionState? = mentionStates[itemId]

    fun saveMentionState(itemId: String, state: MentionState) {
        // A second save for the same id replaces the first draft, and nothing here ever removes an
        // entry.
        mentionStates[itemId] = state
    }
}
