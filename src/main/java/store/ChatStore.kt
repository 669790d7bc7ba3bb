/*
 * Chat-wide state outside the database: the clock that stamps new messages, and the incoming tables
 * saved while messages are processed.
 */
package store

import java.util.Hashtable

class ChatStore private constructor() {
    val tables = mutableListOf<Hashtable<String, Any>>()

    /** Keeps the table; a null table is ignored. */
    fun save(table: Hashtable<String, Any>?) {
        table?.let { synchronized(tables) { tables.add(it) } }
    }

    companion object {
        private val shared by lazy { ChatStore() }

        @JvmStatic
        fun getInstance(): ChatStore = shared

        /** The time now; the server replaces it with its own when the message is synced. */
        @JvmStatic
        fun getServerTime(): Long = System.currentTimeMillis()
    }
}
