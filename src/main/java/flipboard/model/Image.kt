package flipboard.model

import com.flipboard.data.models.ValidImage

/** An image in the sizes the server has it in. */
class Image(val largeURL: String?, val mediumURL: String?, val smallURL: String?) {
    fun getLargestAvailableUrl() = largeURL ?: mediumURL ?: smallURL
}

/** Null when the image has no URL at all. */
fun Image.toValidImage(): ValidImage? = getLargestAvailableUrl()?.let(::ValidImage)
