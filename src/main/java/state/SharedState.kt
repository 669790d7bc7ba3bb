/*
 * The attender name of the "connected to" banner while it shows; null hides it.
 */
package state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object SharedState {
    private val state = MutableStateFlow<String?>(null)

    @JvmStatic
    fun getValue(): StateFlow<String?> = state

    @JvmStatic
    fun setValue(value: String?) {
        state.value = value
    }
}
