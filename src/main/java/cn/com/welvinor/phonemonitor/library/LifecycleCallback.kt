/*
 * Lifecycle listener whose start and stop hooks both default to doing nothing.
 */
package cn.com.welvinor.phonemonitor.library

interface LifecycleCallback {
    fun onStart() {}

    fun onStop() {}
}
