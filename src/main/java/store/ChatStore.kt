/*
 * Chat-wide state outside the database: the server's clock as last reported, and the incoming
 * tables saved while messages are processed.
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
        /** Server time minus device time, as the last server answer gave it. */
        @Volatile
        var serverTimeOffset = 0L

        private val shared by lazy { ChatStore() }

        @JvmStatic
        fun getInstance(): ChatStore = shared

        @JvmStatic
        fun getServerTime(): Long = System.currentTimeMillis() + serverTimeOffset
    }
}
