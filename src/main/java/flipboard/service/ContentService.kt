package flipboard.service

/**
 * The content server, the one way the app reaches it. The Application hands in its implementation.
 */
interface ContentService {
    /** Signs [name] in to [service]; false when the server refuses. */
    fun signIn(service: String, name: String): Boolean
}
