package flipboard.toolbox.usage

import java.io.Serializable

class UsageEvent {
    /** The filter a feed was shown with, passed along to what it opens. */
    class Filter(val name: String) : Serializable

    /** How a screen was opened. */
    enum class MethodEventData { overflow_menu, cover }
}
