package com.flipboard.data.models

/** A comment, like or flip as the commentary sheet shows it; replies are its [replies]. */
data class Commentary(
    val id: String,
    val type: String?,
    val text: String?,
    val dateCreated: Long,
    val authorDisplayName: String?,
    val authorUsername: String?,
    val authorDescription: String?,
    val authorImage: ValidImage?,
    val parentId: String?,
    val replies: List<Commentary>?,
    val userid: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val sourceURL: String?,
    val hidden: Boolean,
    val replyCount: Int?,
)

/** A section link that names its section. */
data class ValidSectionLink(val id: String, val title: String?, val type: String? = null)

data class ValidImage(val url: String)
