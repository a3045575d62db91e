package resources

/** String ids that the compiled-form composables name. */
object Strings {
    val createFlipLabel = R.string.create_flip_label
}
