package flipboard.util

import android.util.Log

/** A log under one tag; messages are built only when the level is on. */
class Logger(private val tag: String) {
    fun debug(message: () -> String) {
        if (Log.isLoggable(tag, Log.DEBUG)) Log.d(tag, message())
    }

    fun info(message: () -> String) {
        if (Log.isLoggable(tag, Log.INFO)) Log.i(tag, message())
    }
}
