package ek

/** A view that is told when it comes on or goes off screen. */
interface Trackable {
    /** Returns whether the view counts as impressed. */
    fun onVisibilityChanged(impressed: Boolean): Boolean
}
