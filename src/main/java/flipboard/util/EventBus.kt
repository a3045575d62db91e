package flipboard.util

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Events of one kind, posted from any thread to whoever subscribes. */
class EventBus<T : Any> {
    private val subject = PublishSubject.create<T>().toSerialized()

    fun events(): Observable<T> = subject

    fun post(event: T) = subject.onNext(event)
}
