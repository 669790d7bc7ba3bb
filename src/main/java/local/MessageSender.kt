/*
 * The local message store that MessageRepositoryImpl writes through: each call runs one query of
 * the database's MessagesDao and wraps the outcome in a SalesIQResult. Calls that take a
 * screenName are scoped to the one screen this database serves, so it selects no rows by itself.
 */
package local

import app.di.AppModule
import chat.Message
import com.zoho.livechat.android.modules.messages.data.local.MessagesDao
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import mappers.wrapText
import result.SalesIQResult
import result.toSalesIQResult

class MessageSender(private val dao: MessagesDao = AppModule.getDatabase().value.messagesDao()) {

    /** Runs one query off the caller's thread. */
    private suspend fun <T> result(block: () -> T): SalesIQResult<T> =
        withContext(Dispatchers.IO) { runCatching(block) }.toSalesIQResult()

    private fun <T> flowResult(block: () -> Flow<T>): SalesIQResult<Flow<T>> = runCatching(block).toSalesIQResult()

    fun observeAllMessages(): SalesIQResult<Flow<List<MessageEntity>>> = flowResult { dao.observeAll() }

    suspend fun getAllMessages(): SalesIQResult<List<MessageEntity>> = result { dao.getAll() }

    suspend fun getMessageList(screenName: String): List<MessageEntity> = withContext(Dispatchers.IO) { dao.getAll() }

    /** Messages of one chat, of one type when messageType is given. */
    fun observeMessages(messageType: String?, chatId: String): SalesIQResult<Flow<List<MessageEntity>>> =
        flowResult { dao.observe(messageType, chatId) }

    suspend fun getMessages(messageType: String?, chatId: String): SalesIQResult<List<MessageEntity>> =
        result { dao.get(messageType, chatId) }

    fun observeMessagesByType(chatId: String?, screenName: String?, type: Message.MessageType): SalesIQResult<Flow<List<MessageEntity>>> =
        flowResult { dao.observeByType(chatId, type.stringValue) }

    suspend fun getMessagesByTypes(chatId: String, screenName: String?, types: List<Message.MessageType>): List<MessageEntity> =
        withContext(Dispatchers.IO) { dao.getByTypes(chatId, types.map { it.stringValue }) }

    suspend fun getMessagesCount(chatId: String, type: Message.MessageType): SalesIQResult<Int> =
        result { dao.count(chatId, type.stringValue) }

    suspend fun findMessage(acknowledgementKey: String?, chatId: String?, conversationId: String?, messageId: String): SalesIQResult<MessageEntity?> =
        result { dao.find(chatId, messageId) }

    /** The message with messageId when given, else the chat's first (top) or last message. */
    suspend fun getMessageAt(chatId: String?, messageId: String?, top: Boolean): SalesIQResult<MessageEntity?> =
        result {
            when {
                messageId != null -> dao.find(chatId, messageId)
                top -> dao.first(chatId)
                else -> dao.last(chatId)
            }
        }

    suspend fun getLastMessage(chatId: String): SalesIQResult<MessageEntity?> = result { dao.lastInChat(chatId, null) }

    suspend fun getLastSentMessage(chatId: String): SalesIQResult<MessageEntity?> =
        result { dao.lastInChat(chatId, Message.Status.Sent.ordinal) }

    suspend fun getLastMessageByAcknowledgementKey(key: String): SalesIQResult<MessageEntity?> = result { dao.lastByKey(key, null) }

    suspend fun getLastSentMessageByAcknowledgementKey(key: String): SalesIQResult<MessageEntity?> =
        result { dao.lastByKey(key, Message.Status.Sent.ordinal) }

    /** Inserts the row; an existing row with the same ids is replaced only when replaceExisting. */
    suspend fun insertMessage(entity: MessageEntity, replaceExisting: Boolean): SalesIQResult<Unit> =
        result { if (replaceExisting) dao.insert(entity) else dao.insertIfAbsent(entity); Unit }

    suspend fun insertOrUpdateMessage(entity: MessageEntity): SalesIQResult<Unit> = result { dao.insert(entity) }

    /** The sync manager's send: the row is stored (or replaced) so that the chat shows it. */
    suspend fun send(entity: MessageEntity): SalesIQResult<Unit> = insertOrUpdateMessage(entity)

    /**
     * Stores synced rows; a row already stored keeps its local fields (extras, info, read and typing
     * state). One transaction, so that no write comes between reading a row and replacing it.
     */
    suspend fun insertMessages(entities: List<MessageEntity>): SalesIQResult<Unit> = result {
        AppModule.getDatabase().value.runInTransaction {
            dao.insertAll(entities.map { synced ->
                dao.find(synced.chatId, synced.messageId)?.let { stored ->
                    synced.copy(extras = stored.extras, info = stored.info, readStatus = stored.readStatus,
                        isUnread = stored.isUnread ?: synced.isUnread, isTyping = stored.isTyping)
                } ?: synced
            })
        }
    }

    /** Updates the row; when none exists it is inserted if insertIfMissing. */
    suspend fun updateMessage(entity: MessageEntity, insertIfMissing: Boolean): SalesIQResult<Unit> =
        result { if (dao.update(entity) == 0 && insertIfMissing) dao.insert(entity) }

    suspend fun updateStatus(chatId: String, messageId: String, status: Message.Status): SalesIQResult<Unit> =
        result { dao.updateStatus(chatId, messageId, status.ordinal) }

    suspend fun updateStatusByType(chatId: String, type: Message.MessageType, status: Message.Status): SalesIQResult<Unit> =
        result { dao.updateStatusByType(chatId, type.stringValue, status.ordinal) }

    /** Marks the message read, or every message of the chat when readAll is true. */
    suspend fun markAsRead(chatId: String, messageId: String, readAll: Boolean?): SalesIQResult<Unit> =
        result { dao.markAsRead(chatId, messageId, readAll == true) }

    suspend fun updateReadStatus(acknowledgementKey: String?, chatId: String, messageId: String, readStatus: Boolean): SalesIQResult<Unit> =
        result { dao.updateReadStatus(chatId, messageId, readStatus) }

    suspend fun updateRespondedMessage(chatId: String, messageId: String, json: String?): SalesIQResult<Unit> =
        result { dao.updateRespondedMessage(chatId, messageId, json) }

    /** Replaces the text, stored as {"text": ...} like every message text. */
    suspend fun editMessage(chatId: String, acknowledgementKey: String?, conversationId: String?, messageId: String, text: String?): SalesIQResult<Unit> =
        result { dao.updateText(chatId, messageId, wrapText(text)) }

    /** Stores the message's local extras (file path, size and type) as JSON. */
    suspend fun updateMeta(chatId: String, messageId: String, json: String?): SalesIQResult<Unit> =
        result { dao.updateExtras(chatId, messageId, json) }

    suspend fun deleteMessage(chatId: String, messageId: String): SalesIQResult<Unit> = result { dao.delete(chatId, messageId) }

    suspend fun deleteMessages(chatId: String): SalesIQResult<Unit> = result { dao.deleteChat(chatId) }

    suspend fun clearMessages(chatId: String): SalesIQResult<Unit> = deleteMessages(chatId)

    suspend fun deleteMessagesByType(chatId: String, type: Message.MessageType): SalesIQResult<Unit> =
        result { dao.deleteByType(chatId, type.stringValue) }

    /** Drops the media rows whose local file is already gone. */
    suspend fun deleteMediaMessages(chatId: String, messageIds: List<String>): SalesIQResult<Unit> =
        result { dao.deleteAll(chatId, messageIds) }

    /** Drops the chat's synced messages older than time, so that stored history stays contiguous. */
    suspend fun trimMessages(chatId: String, time: Long): SalesIQResult<Unit> = result { dao.deleteOlderThan(chatId, time) }

    suspend fun deleteAllMessages(): SalesIQResult<Unit> = result { dao.clear() }

    companion object {
        @Volatile
        private var instance: MessageSender? = null

        @JvmStatic
        fun getInstance(): MessageSender = instance ?: synchronized(this) { instance ?: MessageSender().also { instance = it } }
    }
}
