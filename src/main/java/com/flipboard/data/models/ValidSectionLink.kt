package com.flipboard.data.models

/** A link that names a section by its [id]. */
data class ValidSectionLink(val id: String, val title: String?)
