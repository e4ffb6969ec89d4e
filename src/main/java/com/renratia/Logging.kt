/*
 * Thin wrappers over android.util.Log that write debug, warning and error messages under a tag the
 * caller gives, optionally with a throwable's stack trace.
 */
package com.renratia

import android.util.Log

object Logging {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun logWarning(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun logError(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun logErrorWithException(tag: String, message: String, ex: Throwable) {
        Log.e(tag, message, ex)
    }
}
