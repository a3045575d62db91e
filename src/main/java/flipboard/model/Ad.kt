package flipboard.model

/** An ad served in a feed; its metric values go along with whatever it opens. */
class Ad(@JvmField val ad_id: String, @JvmField val ad_type: String?, private val metric_values: Map<String, String>? = null) {
    fun getMetricValues() = metric_values
}
