@file:Suppress("UNUSED_PARAMETER")

package com.flipboard.data.models

/** A comment, like or flip as the commentary sheet shows it (it keeps only what the sheet reads); replies are its [replies]. */
class Commentary(
    val id: String,
    type: String?,
    val text: String?,
    dateCreated: Long,
    val authorDisplayName: String?,
    authorUsername: String?,
    authorDescription: String?,
    authorImage: ValidImage?,
    parentId: String?,
    val replies: List<Commentary>?,
    val userid: String?,
    val sectionLinks: List<ValidSectionLink>?,
    sourceURL: String?,
    val hidden: Boolean,
    replyCount: Int?,
)

/** A section link that names its section. */
data class ValidSectionLink(val id: String, val title: String?)

class ValidImage(url: String)
