package flipboard.model

/** An item of a section's feed. */
class FeedItem
