/*
 * Compose pieces of the commentary sheet: item and flip headers, count headers, rows for likes,
 * flips and comments, the reply banner and the comment input. Most of them take plain data and
 * callbacks. CommentItem alone reaches the CommentaryViewModel through viewModel(), so its menu
 * can raise the report, delete and block confirmations. The shared SectionLinks helper draws every
 * section link as a tappable title and falls back to the link's id.
 */
package commentary

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.flipboard.commentary.CommentarySource
import com.flipboard.commentary.CommentaryViewModel
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import flipboard.app.R
import androidx.compose.material.TextField
import mentions.MentionState
import mentions.MentionSuggestion
import socialcard.SocialCardFlip

/** The item's title and attribution, pinned above the list. */
@Composable
fun ItemHeader(params: CommentaryItemParams) {
    // The title and the attribution are each shown only when the item has one.
    Surface(Modifier.fillMaxWidth(), elevation = 2.dp) {
        Column(Modifier.padding(16.dp)) {
            params.item.title?.let { Text(it, style = MaterialTheme.typography.h6) }
            params.item.attribution?.let { Text(it, style = MaterialTheme.typography.caption) }
        }
    }
}

/** A status item: who posted it, its text and, when [showInHeader], the section it is shown in. */
@Composable
fun StatusItemHeader(params: CommentaryItemParams, showInHeader: Boolean, onSectionLinkClick: (ValidSectionLink) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        SectionLinks(params.item.sectionLinks, onSectionLinkClick)
        params.item.text?.let { Text(it) }
        // The section line appears only when showInHeader is true and the params carry a section
        // title.
        InSection(params, showInHeader)
    }
}

@Composable
fun FlipAttributionHeader(flip: SocialCardFlip, params: CommentaryItemParams, showInHeader: Boolean, onSectionLinkClick: (ValidSectionLink) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        // Without a magazine title, into is empty and the line reads as the flipped_by text alone.
        val into = flip.magazineTitle?.let { stringResource(R.string.flipped_into, it) }.orEmpty()
        Text(stringResource(R.string.flipped_by, flip.authorDisplayName.orEmpty()) + into, style = MaterialTheme.typography.caption)
        // A flip that is the main item itself: the item's header already shows its links, text and section.
        if (!flip.isMainItem) {
            SectionLinks(flip.sectionLinks, onSectionLinkClick)
            flip.text?.let { Text(it) }
            InSection(params, showInHeader)
        }
    }
}

@Composable
private fun InSection(params: CommentaryItemParams, show: Boolean) {
    // Draws nothing when show is false or there is no section title.
    if (show) params.sectionTitle?.let { Text(stringResource(R.string.in_section, it), style = MaterialTheme.typography.caption) }
}

/** Each link as its tappable title. */
@Composable
private fun SectionLinks(links: List<ValidSectionLink>?, onClick: (ValidSectionLink) -> Unit) {
    Row {
        // Null links leave the Row empty; a link without a title shows its id.
        links?.forEach { link ->
            Text(link.title ?: link.id, Modifier.clickable { onClick(link) }.padding(end = 8.dp), color = colorResource(R.color.accent))
        }
    }
}

@Composable
fun CommentCountHeader(count: Int) = CountHeader(pluralStringResource(R.plurals.comment_count, count, count))

@Composable
fun LikesCountHeader(count: Int) = CountHeader(pluralStringResource(R.plurals.like_count, count, count))

@Composable
fun FlipsCountHeader(count: Int) = CountHeader(pluralStringResource(R.plurals.flip_count, count, count))

@Composable
private fun CountHeader(text: String) {
    Text(text, Modifier.padding(16.dp), style = MaterialTheme.typography.subtitle2)
}

/** Who liked the item, tappable. */
@Composable
fun LikeItem(like: Commentary, params: CommentaryItemParams, onSectionLinkClick: (ValidSectionLink) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        SectionLinks(like.sectionLinks, onSectionLinkClick)
        // The wording depends on whether the liked item is a status.
        Text(stringResource(if (params.item.isStatus) R.string.liked_status else R.string.liked_item), style = MaterialTheme.typography.caption)
    }
}

/** Who flipped the item and into which magazine (its links), and the flip's caption. */
@Composable
fun FlipItem(flip: Commentary, onSectionLinkClick: (ValidSectionLink) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        SectionLinks(flip.sectionLinks, onSectionLinkClick)
        flip.text?.let { Text(it) }
    }
}

/**
 * A comment: its author (tapping opens their section), its text with tappable mentions, a reply button,
 * its own menu (report, delete, block the author; each asks the sheet's view model to confirm) and,
 * when [expandReplies], its replies.
 */
@Composable
fun CommentItem(
    comment: Commentary,
    prependText: String?,
    expandReplies: Boolean,
    onReplyClick: (CommentarySource) -> Unit,
    onMentionClick: (MentionSuggestion, List<ValidSectionLink>?) -> Unit,
    onSectionLinkClick: (ValidSectionLink) -> Unit,
) {
    // Serves both as the reply target and, through its link, as the target of a tap on the
    // author's name.
    val source = CommentarySource.CommentaryRef(comment, comment.authorDisplayName)
    // Returns the instance from the nearest view model store owner; the menu's requests go to that
    // instance.
    val viewModel: CommentaryViewModel = viewModel()
    // Each comment row remembers whether its own menu is open.
    var menuOpen by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A tap does nothing when the source has no link.
            Text(comment.authorDisplayName.orEmpty(), Modifier.weight(1f).clickable { source.link?.let(onSectionLinkClick) }, fontWeight = FontWeight.Bold)
            Box {
                TextButton({ menuOpen = true }) { Text("⋮") }
                DropdownMenu(menuOpen, { menuOpen = false }) {
                    // Each label is paired with its request. Choosing an item closes the menu
                    // first, then asks for confirmation on this comment.
                    listOf(R.string.report to viewModel::requestReport, R.string.delete to viewModel::requestDelete, R.string.block_user to viewModel::requestBlockUser)
                        .forEach { (label, request) ->
                            DropdownMenuItem({ menuOpen = false; request(comment) }) { Text(stringResource(label)) }
                        }
                }
            }
        }
        // A hidden comment shows a placeholder in place of its text, so its mentions are not
        // linked.
        if (comment.hidden) {
            Text(stringResource(R.string.comment_hidden), style = MaterialTheme.typography.caption)
        } else {
            val body = comment.text.orEmpty()
            Text(buildAnnotatedString {
                prependText?.let { append("$it ") }
                // The offset where body starts, after the prefix and its space. Example: with
                // prependText "@Ann" the prefix "@Ann " is 5 long, so a mention found at index 3
                // of body is linked from 8 onward.
                val start = length
                append(body)
                comment.sectionLinks?.forEach { link ->
                    val mention = MentionSuggestion(link.id, link.title ?: return@forEach)
                    val at = body.indexOf(mention.text)
                    if (at >= 0) addLink(LinkAnnotation.Clickable(link.id) { onMentionClick(mention, comment.sectionLinks) }, start + at, start + at + mention.text.length)
                }
            })
        }
        // The reply button shows even on hidden comments.
        TextButton({ onReplyClick(source) }) { Text(stringResource(R.string.reply)) }
        // Each reply is drawn by this same composable, indented, with no prefix and its own
        // replies expanded.
        if (expandReplies) {
            comment.replies?.forEach { reply ->
                Box(Modifier.padding(start = 16.dp)) { CommentItem(reply, null, true, onReplyClick, onMentionClick, onSectionLinkClick) }
            }
        }
    }
}

/** Names the comment being replied to; cancel drops the reply. */
@Composable
fun ReplyingToBanner(name: String, onCancel: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.replying_to, name), Modifier.weight(1f))
        TextButton(onCancel) { Text(stringResource(R.string.cancel)) }
    }
}

/** The comment field, its mentions in bold, and the post button, which posts and empties the field. */
@Composable
fun CommentInput(
    canComment: Boolean,
    value: TextFieldValue,
    mentionState: MentionState,
    onValueChange: (TextFieldValue) -> Unit,
    onPost: () -> Unit,
    selectedSource: CommentarySource?,
) {
    // Closed comments win over replying when choosing the hint.
    val hint = when {
        !canComment -> R.string.comments_closed
        selectedSource != null -> R.string.write_reply
        else -> R.string.write_comment
    }
    // Bolds the first occurrence of each mention. The text itself is unchanged, so the identity
    // offset mapping holds.
    val boldMentions = VisualTransformation { text ->
        TransformedText(buildAnnotatedString {
            append(text)
            mentionState.mentions.forEach { mention ->
                val at = text.text.indexOf(mention.text)
                if (at >= 0) addStyle(SpanStyle(fontWeight = FontWeight.Bold), at, at + mention.text.length)
            }
        }, OffsetMapping.Identity)
    }
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        TextField(value, onValueChange, Modifier.weight(1f), enabled = canComment, placeholder = { Text(stringResource(hint)) }, visualTransformation = boldMentions)
        // onPost runs while the field still holds the text; only afterwards is it emptied through
        // onValueChange. The button is enabled only when commenting is allowed and the text is not
        // blank.
        TextButton({ onPost(); onValueChange(TextFieldValue()) }, enabled = canComment && value.text.isNotBlank()) { Text(stringResource(R.string.post)) }
    }
}
