package n6

/** The same item kind as [sectionitems.PromotedItem]. */
typealias PromotedItem<T> = sectionitems.PromotedItem<T>
