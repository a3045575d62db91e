package flipboard.model

/** An entry of a table of contents, such as a category offered on the first-run screen. */
data class TocSection(@JvmField val remoteid: String, val title: String) {
    fun getRemoteid() = remoteid
}
