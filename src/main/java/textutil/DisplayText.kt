package textutil

import android.text.Html

/** Server text (which may hold HTML entities and tags) as plain text to show. */
fun String.toDisplayText(): String = Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString().trim()
