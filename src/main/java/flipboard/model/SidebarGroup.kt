package flipboard.model

/** A group of a section's sidebar. */
class SidebarGroup
