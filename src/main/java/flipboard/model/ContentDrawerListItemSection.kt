package flipboard.model

/** A section entry of the content drawer. */
class ContentDrawerListItemSection(@JvmField val remoteid: String, @JvmField val title: String?)
