/*
 * Locks shared by the parts that sync chat data: LockProvider.mutex() is the one mutex under which
 * incoming tables are saved, one at a time.
 */
package sf

import kotlinx.coroutines.sync.Mutex

object DataSync {
    object Locks {
        object LockProvider {
            private val mutex = Mutex()

            @JvmStatic
            fun mutex(): Mutex = mutex
        }
    }
}
