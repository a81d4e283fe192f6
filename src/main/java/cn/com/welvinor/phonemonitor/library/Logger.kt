/*
 * Routes info, warning and error messages to android.util.Log, dropping all of them while the
 * shared enabled flag is false; the flag starts true. Overloads without a tag use "PhoneMonitor",
 * and @JvmStatic exposes each entry point to Java as a static method.
 */
package cn.com.welvinor.phonemonitor.library

import android.util.Log

object Logger {
    /**
     * Logging
     */
    private var enabled = true
    private const val DEFAULT_TAG = "PhoneMonitor"

    @JvmStatic
    var isEnabled: Boolean
        get() = Logger.enabled
        set(value) {
            Logger.enabled = value
        }

    @JvmStatic
    fun logInfo(tag: String, message: String) {
        if (enabled) {
            Log.i(tag, message)
        }
    }

    @JvmStatic
    fun logInfo(message: String) {
        logInfo(DEFAULT_TAG, message)
    }

    @JvmStatic
    fun logWarn(tag: String, message: String) {
        if (enabled) {
            Log.w(tag, message)
        }
    }

    @JvmStatic
    fun logWarn(message: String) {
        logWarn(DEFAULT_TAG, message)
    }

    @JvmStatic
    fun logError(tag: String, message: String?, exception: Throwable) {
        if (enabled) {
            Log.e(tag, message, exception)
        }
    }

    @JvmStatic
    fun logError(tag: String, exception: Throwable) {
        logError(tag, exception.message, exception)
    }

    @JvmStatic
    fun logError(exception: Throwable) {
        logError(DEFAULT_TAG, exception.message, exception)
    }

    @JvmStatic
    private fun noop() {}

    @JvmStatic
    fun logBlock(head: String, content: String) {
        val message = "$head==========>$content"
        logInfo(message)
    }
}
