package flipboard.util

import flipboard.model.Ad
import flipboard.model.FeedItem
import io.reactivex.Completable

/** Whether an ad may sit next to some items: not when one is marked unsafe or its title names one of the ad's keys. */
object BrandSafetyChecker {
    @Suppress("UNUSED_PARAMETER")
    fun check(items: List<FeedItem>, ad: Ad, keys: List<String>): Completable = Completable.fromAction {
        val unsafe = items.firstOrNull { item -> !item.brand_safe || keys.any { item.title?.contains(it, ignoreCase = true) == true } }
        if (unsafe != null) throw IllegalStateException("Not brand safe next to ${unsafe.id}")
    }
}
