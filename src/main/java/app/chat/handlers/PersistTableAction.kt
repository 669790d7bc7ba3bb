/*
 * Saves a table to the chat store under a shared mutex, so saves using that lock run one at a
 * time.
 */
package app.chat.handlers

import java.util.Hashtable
import store.ChatStore
import sf.DataSync.Locks.LockProvider

internal class PersistTableAction(private val table: Hashtable<String, Any>?) {

    suspend fun run() {
        val lock = LockProvider.mutex()
        lock.lock(null)
        try {
            ChatStore.getInstance().save(table)
        } finally {
            lock.unlock(null)
        }
    }
}
