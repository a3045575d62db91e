package com.google.firebase.crashlytics

import java.util.Collections

/**
 * Stand-in for Firebase Crashlytics, which Maven Central does not serve: keeps the logged lines and
 * recorded exceptions in memory instead of sending them.
 */
class FirebaseCrashlytics private constructor() {
    val loggedLines: MutableList<String> = Collections.synchronizedList(ArrayList())
    val recordedExceptions: MutableList<Throwable> = Collections.synchronizedList(ArrayList())

    fun log(message: String) {
        loggedLines += message
    }

    fun recordException(error: Throwable) {
        recordedExceptions += error
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
