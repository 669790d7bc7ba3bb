/*
 * The local conversations store: saves and finds conversations
 * and keeps the per-chat sync time, send error code and message count.
 */
package com.zoho.livechat.android.modules.conversations.data.local

import app.di.AppModule
import com.zoho.livechat.android.models.SalesIQChat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import result.SalesIQResult
import result.toSalesIQResult

/**
 * The default dao comes from the shared database that AppModule opens; another dao can be passed
 * in instead.
 */
class ConversationsLocalDataSource(private val dao: ConversationsDao = AppModule.getDatabase().value.conversationsDao()) {

    /**
     * Each DAO call goes through here. Room's blocking calls run on the IO dispatcher, so suspend
     * callers on the main thread are not blocked.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    suspend fun save(chat: SalesIQChat) = io { dao.insert(chat) }

    suspend fun saveAll(chats: List<SalesIQChat>) = io { dao.insertAll(chats) }

    suspend fun getChat(chatId: String): SalesIQChat? = io { dao.get(chatId) }

    suspend fun getChatByConversationId(conversationId: String): SalesIQChat? = io { dao.getByConversationId(conversationId) }

    suspend fun updateLastMessageTime(chatId: String, time: Long?) = io { dao.updateLastMessageTime(chatId, time) }

    /**
     * Only this method turns a failure into a SalesIQResult; the other methods let the exception
     * reach the caller.
     */
    suspend fun getLastMessageTime(chatId: String): SalesIQResult<Long?> =
        runCatching { io { dao.getLastMessageTime(chatId) } }.toSalesIQResult()

    suspend fun updateSendErrorCode(conversationId: String, code: Int) = io { dao.updateSendErrorCode(conversationId, code) }

    /**
     * Sets only message_count, to the absolute value given; MessageSyncManager passes the stored
     * count plus the size of its batch.
     */
    suspend fun updateConversation(chatId: String, messageCount: Int) = io { dao.updateMessageCount(chatId, messageCount) }

    companion object {
        @Volatile
        private var instance: ConversationsLocalDataSource? = null

        /**
         * Same double-checked creation as the repository: at most one instance, even when the
         * first calls come from several threads.
         */
        @JvmStatic
        fun getInstance(): ConversationsLocalDataSource =
            instance ?: synchronized(this) { instance ?: ConversationsLocalDataSource().also { instance = it } }
    }
}
