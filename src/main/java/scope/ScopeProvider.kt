/*
 * The application-wide coroutine scope: work launched here outlives any screen.
 */
package scope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object ScopeProvider {
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JvmStatic
    fun getApplicationScope(): CoroutineScope = applicationScope
}
