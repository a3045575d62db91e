package kk

/** The same tracker as [analytics.UsageTracker]. */
typealias UsageTracker = analytics.UsageTracker
