/*
 * The application-wide coroutine scope: work launched here outlives any screen. Its coroutines run
 * one at a time in the order they were launched, so that updates such as upload progress never
 * overtake each other; blocking work inside them switches to Dispatchers.IO.
 */
package scope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object ScopeProvider {
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    @JvmStatic
    fun getApplicationScope(): CoroutineScope = applicationScope
}
