package hk

/** The same subscriber as [flipboard.observers.EmptyObserver]. */
typealias Subscriber<T> = flipboard.observers.EmptyObserver<T>
