package contentserver

import flipboard.service.ContentService

/**
 * Stand-in for the content server, which cannot be reached from here: it runs in-process and keeps
 * its data in memory. Sign-in is a plain stand-in that accepts any non-empty name.
 */
class InMemoryContentServer : ContentService {
    val signedIn = mutableMapOf<String, String>()

    override fun signIn(service: String, name: String): Boolean {
        if (name.isBlank()) return false
        signedIn[service] = name
        return true
    }
}
