package flipboard.toolbox.usage

/** A usage event; the commentary sheet only passes a feed's filter along. */
class UsageEvent {
    /** The filter a feed was shown with. */
    class Filter
}
