/*
 * Compose UI tests for the commentary sheet that CommentLauncher opens from a section screen. They
 * cover comments, replies, mentions, moderation menus, errors, and the likes and flips lists. Each
 * test takes the intent CommentLauncher started from a bare SectionActivity host and launches it
 * as a ComposePresenterActivity through ActivityScenario. It then waits for text from the
 * in-memory content server before acting. The empty compose rule attaches to whichever scenario is
 * active, and the @After hook closes every scenario and resets the saved draft for the default
 * item, so state does not carry into the next test.
 */
package ui

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.flipboard.commentary.CommentaryErrorState
import com.flipboard.commentary.CommentarySource
import com.flipboard.commentary.CommentaryViewModel
import com.flipboard.commentary.FlipsCommentaryViewModel
import com.flipboard.commentary.ItemCommentaryListViewModel
import com.flipboard.commentary.LikesCommentaryViewModel
import com.flipboard.commentary.mention
import com.flipboard.composeMigration.ComposePresenterActivity
import commentarymodel.Attribution
import com.flipboard.data.models.ValidSectionLink
import contentserver.InMemoryContentServer
import flipboard.activities.CommentsActivity
import flipboard.activities.SectionActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import mentions.MentionState
import mentions.MentionSuggestion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import presenter.compose.CommentaryComposables

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class CommentarySheetTest {
    /**
     * The empty rule launches no activity itself. It drives the compositions of the scenarios the
     * test launches.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * A host built without an intent, used only as the screen CommentLauncher starts activities
     * from.
     */
    private val hostController = Robolectric.buildActivity(SectionActivity::class.java).setup()
    private val host = hostController.get()
    /**
     * Every launched scenario is kept here so close() can shut it down.
     */
    private val screens = mutableListOf<ActivityScenario<*>>()

    /** Closes every screen the test opened, so no composition outlives it, and drops the draft it left. */
    @After
    fun close() {
        screens.forEach { it.close() }
        hostController.destroy()
        // Resets only the "item-1" draft. The "item-draft" test uses its own id.
        CommentaryComposables.saveMentionState("item-1", MentionState())
    }

    /**
     * Records the scenario before returning it, so it is closed even if an assertion fails later.
     */
    private fun sheet(intent: Intent?) = ActivityScenario.launch<ComposePresenterActivity>(intent).also { screens += it }
    private val section = Section("news", "News")

    /**
     * Defaults to a post with a social activity id and canReply true. A null activity id is the
     * case where nothing opens.
     */
    private fun item(itemId: String = "item-1", activityId: String? = "sa-1") = FeedItem().apply {
        id = itemId; type = "post"; title = "A story"; socialActivityId = activityId; service = "flipboard"; canReply = true
    }

    /** What CommentLauncher started from the section screen, or null. */
    private fun opened(launch: CommentLauncher.() -> Unit): Intent? = CommentLauncher.launch().let { shadowOf(host).nextStartedActivity }

    /**
     * Waits for "Great read", a comment the server supplies, so the sheet has loaded before the
     * caller acts.
     */
    private fun openComments(item: FeedItem = item()) =
        sheet(opened { openComments(host, section, item, "feed", false, true, false, false, null) })
            .also { see("Great read") }

    /**
     * Matches by substring and polls for up to 5000 ms. waitUntil throws if the text never shows.
     */
    private fun see(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    /**
     * Exact text match on the first node, so a label that appears on several rows hits the topmost
     * one.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()
    /**
     * onNode expects exactly one node with a set-text action, so the sheet must show a single
     * input.
     */
    private fun input() = rule.onNode(hasSetTextAction())
    /**
     * Reads the input's current text from its EditableText semantics.
     */
    private fun typed() = input().fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    /**
     * Waits until the total number of toasts shown equals count, idling Compose on each check.
     */
    private fun toasted(count: Int) = rule.waitUntil(5000) { rule.waitForIdle(); ShadowToast.shownToastCount() == count }
    private fun post(text: String) {
        input().performTextInput(text)
        click("Post")
    }

    @Test
    fun sheetShowsCommentsRepliesCountAndLoadsMoreWhileThereIsMore() {
        openComments()
        listOf("A story", "6 comments", "@Ann Lee agreed", "Shared it with my team.").forEach { rule.onNodeWithText(it, substring = true).assertExists() }
        rule.onNodeWithText("First!").assertDoesNotExist()
        // "First!" is an older comment that only a second page of results brings in.
        click("Load more comments")
        see("First!")
        // The button disappears once the server has no more comments.
        gone("Load more comments")
    }

    @Test
    fun postingShowsTheCommentAndCountsIt() {
        openComments()
        post("hello")
        see("hello")
        see("7 comments")
        // The input is cleared after a successful post.
        assertEquals("", typed())
    }

    @Test
    fun toxicCommentWaitsForPostAnyway() {
        openComments()
        post("you idiot")
        // Text the server treats as toxic is held behind a confirmation, not posted.
        see("Post this comment?")
        click("Don't post")
        gone("Post this comment?")
        // Choosing "Don't post" leaves the comment off the list.
        rule.onNodeWithText("you idiot").assertDoesNotExist()
        post("you idiot")
        click("Post anyway")
        see("you idiot")
        see("7 comments")
    }

    @Test
    fun replyNamesItsAuthorSwitchesMentionAndCancels() {
        openComments()
        click("Reply")
        see("Replying to Ann Lee")
        assertEquals("@Ann Lee ", typed())
        // Index 2 is the third Reply node, which belongs to Cara Diaz. Index 0 belongs to Ann Lee.
        rule.onAllNodesWithText("Reply")[2].performClick()
        see("Replying to Cara Diaz")
        // Switching replies replaces the mention prefix instead of adding to it.
        assertEquals("@Cara Diaz ", typed())
        click("Cancel")
        gone("Replying to")
        // Cancel clears the prefix along with the reply banner.
        assertEquals("", typed())
    }

    @Test
    fun replyIsPostedUnderItsComment() {
        openComments()
        rule.onAllNodesWithText("Reply")[2].performClick()
        post("thanks")
        // The reply is shown with its mention prefix.
        see("@Cara Diaz thanks")
        gone("Replying to")
    }

    @Test
    fun typingAMentionSuggestsAndPicks() {
        openComments()
        // Typing "@ca" shows the suggestion "Cara Diaz".
        input().performTextInput("hi @ca")
        see("Cara Diaz")
        // While suggestions are shown, the comment list and its count are hidden.
        rule.onNodeWithText("6 comments").assertDoesNotExist()
        click("Cara Diaz")
        // Picking replaces "@ca" with the full mention plus a trailing space.
        assertEquals("hi @Cara Diaz ", typed())
        see("6 comments")
    }

    @Test
    fun reportDeleteAndBlockAskFirst() {
        openComments()
        // Opens the overflow menu on a given row, picks an action, then answers the confirmation.
        // The answer is matched by its first node because it can repeat the action's label.
        fun fromMenu(row: Int, action: String, answer: String) {
            rule.onAllNodesWithText("⋮")[row].performClick()
            click(action)
            rule.onAllNodesWithText(answer).onFirst().performClick()
        }
        fromMenu(0, "Report", "Cancel")
        rule.onNodeWithText("This comment was reported.").assertDoesNotExist()
        // Only confirming the report marks the comment.
        fromMenu(0, "Report", "Report")
        see("This comment was reported.")
        fromMenu(2, "Block user", "Cancel")
        rule.onNodeWithText("I would like", substring = true).assertExists()
        // Blocking the third row's author removes their comment and lowers the count from 6 to 5.
        fromMenu(2, "Block user", "Block user")
        gone("I would like")
        see("5 comments")
        post("hello")
        see("hello")
        // The comment just posted is in row 0 of the menus.
        fromMenu(0, "Delete", "Cancel")
        rule.onNodeWithText("hello").assertExists()
        fromMenu(0, "Delete", "Delete")
        gone("hello")
    }

    @Test
    fun anErrorToastsOnceAndIsCleared() {
        openComments()
        rule.onAllNodesWithText("⋮")[0].performClick()
        click("Delete")
        // Deleting a comment on row 0, which is not the user's own here, is expected to produce
        // the first toast.
        rule.onAllNodesWithText("Delete").onFirst().performClick()
        toasted(1)
        (FlipboardManager.instance.contentService as InMemoryContentServer).commentary.nextError = "Server down"
        click("Load more comments")
        toasted(2)
        // Typing recomposes the sheet. The count staying at 2 shows the error was cleared after
        // its toast, not shown again.
        input().performTextInput("x")
        rule.waitForIdle()
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("Server down", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("First!").assertDoesNotExist()
    }

    @Test
    fun likesAndFlipsSheetsShowTheirLists() {
        // Named filter argument, left null.
        val likes = sheet(opened { openLikes(host, section, item(), "feed", false, filter = null) })
        see("2 likes")
        rule.onNodeWithText("Dan Moss").assertExists()
        likes.close()
        sheet(opened { openFlips(host, section, item(), "feed", false, filter = null) })
        see("1 flip")
        rule.onNodeWithText("Good Reads").assertExists()
    }

    @Test
    fun anAuthorsLinkOpensTheirSection() {
        val scenario = openComments()
        click("Dan Moss")
        // The click starts the author's section from the sheet's own activity, not from the host.
        scenario.onActivity { assertEquals("user/dan", shadowOf(it).nextStartedActivity.getStringExtra(SectionActivity.EXTRA_SECTION_ID)) }
    }

    @Test
    fun anItemWithoutSocialActivityOpensNothing() {
        // Without a social activity id, CommentLauncher starts nothing, so the next started intent
        // is null.
        assertNull(opened { openComments(host, section, item(activityId = null), "feed", false, true, false, false, null) })
    }

    @Test
    fun theToggleOpensThePlainCommentsScreen() {
        // With this preference set, the launcher starts CommentsActivity instead of the sheet.
        FlipboardManager.instance.sharedPreferences.edit().putBoolean("promoted_item_launcher", true).commit()
        val intent = opened { openComments(host, section, item(), "feed", false, true, false, false, null) }!!
        assertEquals(CommentsActivity::class.java.name, intent.component!!.className)
    }

    @Test
    fun theDraftSurvivesRotationAndIsRestoredForTheSameItem() {
        val scenario = openComments(item("item-draft"))
        input().performTextInput("draft")
        // Recreate simulates a configuration change such as rotation.
        scenario.recreate()
        see("Great read")
        assertEquals("draft", typed())
        scenario.close()
        // A new sheet for the same item id restores the draft after the first scenario was closed.
        openComments(item("item-draft"))
        assertEquals("draft", typed())
    }

    @Test
    fun postingKeepsEveryShownComment() {
        openComments()
        click("Load more comments")
        see("First!")
        post("hello")
        see("hello")
        // Posting must not drop the older comments that were loaded by hand.
        rule.onNodeWithText("First!").assertExists()
    }

    @Test
    fun aStatusThatIsItsOwnFlipShowsItsTextOnce() {
        val status = item().apply { type = "status"; text = "My status" }
        // Same call as openComments, except the seventh argument is true.
        sheet(opened { openComments(host, section, status, "feed", false, true, true, false, null) })
        see("Great read")
        // Exactly one node shows the status text.
        assertEquals(1, rule.onAllNodesWithText("My status").fetchSemanticsNodes().size)
    }

    @Test
    fun aFailedLikesOrFlipsLoadToastsOnceAcrossARotation() {
        listOf(CommentLauncher::openLikes, CommentLauncher::openFlips).forEachIndexed { i, open ->
            ShadowToast.reset()
            val scenario = sheet(opened { open(host, section, item(), "feed", false, false, null) })
            see(listOf("2 likes", "1 flip")[i])
            lateinit var vm: ItemCommentaryListViewModel
            scenario.onActivity {
                (FlipboardManager.instance.contentService as InMemoryContentServer).commentary.nextError = "Down"
                val vms = ViewModelProvider(it)
                // ViewModelProvider's get returns the activity's existing view models, so the
                // sheet shows this failing load.
                vm = if (i == 0) vms[LikesCommentaryViewModel::class.java] else vms[FlipsCommentaryViewModel::class.java]
                // Initializing again with the current item starts a new load that meets the queued
                // error.
                vm.initialize(vms[CommentaryViewModel::class.java].commentaryItem)
            }
            toasted(1)
            // the shown error is cleared, so no later recomposition shows it again
            assertEquals(CommentaryErrorState.None, vm.errorState.value)
            scenario.recreate()
            see("A story")
            // Still one toast after recreate, so the cleared error is not replayed.
            assertEquals(1, ShadowToast.shownToastCount())
            scenario.close()
        }
    }

    @Test
    fun aSourcesMentionNamesItsLinkedAuthor() {
        val link = ValidSectionLink("user/ann", "Ann")
        // An attribution's mention uses its linked section's id and the attribution's name.
        assertEquals(MentionSuggestion(link.id, "Ann Lee"), CommentarySource.AttributionRef(Attribution("Ann Lee", listOf(link))).mention)
        // A commentary reference with no link gives no mention.
        assertNull(CommentarySource.CommentaryRef(null, "Ann").mention)
    }
}
