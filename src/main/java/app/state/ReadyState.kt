/*
 * Holds a process-wide flag that markReady sets to true.
 */
package app.state

import kotlin.jvm.JvmStatic

object ReadyState {
    private val TAG = ReadyState::class.java.canonicalName

    private var ready = false
    @JvmStatic
    fun markReady() {
        ready = true
    }
}
