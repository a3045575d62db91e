package flipboard.model

/** A section found by a search. */
class SearchResultItem(@JvmField val remoteid: String, @JvmField val title: String?)
