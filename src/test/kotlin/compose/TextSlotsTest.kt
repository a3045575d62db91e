/*
 * Checks under Robolectric that composable text slots show their strings. Each test hands its
 * content to show(), which launches FirstRunActivity and swaps its layout for a ComposeView
 * holding that content; the compose rule then finds the rendered text nodes.
 */
package compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import compose.dialog.CreateFlipDialogLambda
import flipboard.activities.FirstRunActivity
import flipboard.gui.section.item.fifthMenuOptionContent
import flipboard.gui.section.item.firstMenuOptionContent
import flipboard.gui.section.item.firstStatusTextContent
import flipboard.gui.section.item.fourthMenuOptionContent
import flipboard.gui.section.item.fourthStatusTextContent
import flipboard.gui.section.item.secondMenuOptionContent
import flipboard.gui.section.item.secondStatusTextContent
import flipboard.gui.section.item.thirdMenuOptionContent
import flipboard.gui.section.item.thirdStatusTextContent
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import presenter.compose.CommentaryComposables

@RunWith(RobolectricTestRunner::class)
class TextSlotsTest {
    /**
     * The empty rule starts no activity of its own; it sees whatever composition show() sets up.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /** Shows [content] in the app's launcher screen, as a screen that hosts a ComposeView does. */
    private fun show(content: @Composable () -> Unit) {
        // setContentView replaces the activity's own layout, so only the test's content is on
        // screen.
        ActivityScenario.launch(FirstRunActivity::class.java)
            .onActivity { it.setContentView(ComposeView(it).apply { setContent(content) }) }
    }

    @Test
    fun statusItemSlotsShowTheirStrings() {
        show {
            Column {
                firstStatusTextContent(); secondStatusTextContent(); thirdStatusTextContent(); fourthStatusTextContent()
                Row { firstMenuOptionContent(); secondMenuOptionContent(); thirdMenuOptionContent() }
                Row { fourthMenuOptionContent(); fifthMenuOptionContent() }
            }
        }
        // Four status texts, then the five menu options in slot order.
        listOf("Status posted", "Status shared", "Status liked", "Status flipped", "Copy link", "Mute author",
            "Hide this item", "Report item", "Share item").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun commentarySlotsShowTheirStrings() {
        show {
            LazyColumn {
                // The LazyColumn item scope is passed to these two slots as their argument.
                item { CommentaryComposables.headerText(this) }
                item { CommentaryComposables.centeredText(this) }
                item {
                    // The seven lambda slots share one list item; the strings checked below come
                    // from them and the two slots above.
                    with(CommentaryComposables) { lambda3(); lambda4(); lambda5(); lambda6(); lambda7(); lambda8(); lambda9() }
                }
            }
        }
        listOf("Comments", "No comments yet", "Cancel", "Post", "Delete", "Report").forEach { rule.onNodeWithText(it).assertExists() }
        // onNodeWithText fails when more than one node matches, so this string, shown three times
        // across the slots, is counted instead.
        rule.onAllNodesWithText("Load more").assertCountEquals(3)
    }

    @Test
    fun theCompiledFormFlipDialogTitleShowsItsString() {
        // The dialog's function is called directly, given the current composer and 0 for its int
        // parameter.
        show { CreateFlipDialogLambda(currentComposer, 0) }
        rule.onNodeWithText("Flip into a magazine").assertExists()
    }
}
