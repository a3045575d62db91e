package analytics

import flipboard.model.Ad

object UsageTracker {
    /** The type under which usage reports [ad]. */
    fun getAdType(ad: Ad) = ad.ad_type
}
