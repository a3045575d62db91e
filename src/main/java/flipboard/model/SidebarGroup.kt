package flipboard.model

/** A group of a section's sidebar, kept with the section it came with. */
class SidebarGroup
