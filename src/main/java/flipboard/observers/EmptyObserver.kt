package flipboard.observers

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/** Subscribes and ignores everything, errors included: the chain handles them itself. */
class EmptyObserver<T : Any> : Observer<T> {
    override fun onSubscribe(d: Disposable) = Unit
    override fun onNext(t: T) = Unit
    override fun onError(e: Throwable) = Unit
    override fun onComplete() = Unit
}
