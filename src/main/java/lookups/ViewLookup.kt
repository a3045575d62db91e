package lookups

/** The same lookup as [lk.ViewHelper]. */
typealias ViewLookup = lk.ViewHelper
