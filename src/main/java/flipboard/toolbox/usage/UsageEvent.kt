package flipboard.toolbox.usage

import flipboard.service.FlipboardManager
import java.io.Serializable

/** One usage event: what happened ([category], [action]) and its [data]; [submit] sends it to the content server. */
class UsageEvent(val category: EventCategory, val action: EventAction) {
    val data = LinkedHashMap<CommonEventData, Any?>()

    fun set(key: CommonEventData, value: Any?): UsageEvent {
        data[key] = value
        return this
    }

    /** Sends the event to the content server; it goes at once, [immediately] or not. */
    fun submit(@Suppress("UNUSED_PARAMETER") immediately: Boolean = false) = FlipboardManager.instance.contentService.submitUsage(this)

    enum class EventCategory { general, item, ad }

    enum class EventAction { end_of_feed, enter, viewed, impression, placement, tap }

    enum class CommonEventData { section_id, page_num, method, number_items, tap_count, nav_from, filter, target_id, time_spent, type, ad_id, position, drift, item_id }

    enum class MethodEventData { cover, overflow_menu }

    /** The feed filter a screen was opened with. */
    class Filter(val name: String) : Serializable
}
