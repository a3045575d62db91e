package flipboard.app.flipping

import flipboard.util.EventBus

/** Page flips: the section screen posts FLIP_STARTED when the user starts to drag a page. */
object FlipEventBus {
    enum class EventType { FLIP_STARTED }

    class Event(val type: EventType)

    private val bus = EventBus<Event>()

    fun events() = bus.events()

    fun post(event: Event) = bus.post(event)
}
