package flipboard.util

/** The name a screen's usage is registered under. */
class UsageKey private constructor(val name: String) {
    companion object {
        fun create(name: String) = UsageKey(name)
    }
}
