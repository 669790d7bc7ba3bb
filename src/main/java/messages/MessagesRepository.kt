/*
 * The message repository: what the message use cases call and MessageRepositoryImpl does, over the
 * local store and the chat server.
 */
package messages

import chat.ChatState
import chat.Message
import chat.MessageProgress
import kotlinx.coroutines.flow.Flow
import result.SalesIQResult
import java.io.File

/**
 * Every method reports its outcome as a SalesIQResult. All but three suspend: getMessagesLiveData,
 * updateMessageProgressAsync and getMessageProgress can be called outside a coroutine.
 */
interface MessagesRepository {
    /**
     * Suspends to build the result, then hands back a Flow that the caller collects for updates.
     */
    suspend fun fetchChats(): SalesIQResult<Flow<List<Message>>>

    suspend fun deleteConversation(chatId: String): SalesIQResult<Unit>

    suspend fun updateMessageStatus(chatId: String, messageId: String, status: Message.Status): SalesIQResult<Unit>

    suspend fun loadAllMessages(): SalesIQResult<List<Message>>

    /**
     * Returns a stream, unlike fetchMessages, which suspends for one list. Both take a nullable
     * messageType together with the chatId.
     */
    fun getMessagesLiveData(messageType: String?, chatId: String): SalesIQResult<Flow<List<Message>>>

    suspend fun markMessagesRead(chatId: String, messageId: String, readAll: Boolean?): SalesIQResult<Unit>

    suspend fun fetchMessages(messageType: String?, chatId: String): SalesIQResult<List<Message>>

    suspend fun readMessage(chatId: String, messageId: String): SalesIQResult<Unit>

    suspend fun updateRespondedMessage(chatId: String, messageId: String, respondedMessage: Message.RespondedMessage): SalesIQResult<Unit>

    /**
     * Like fetchChats, this suspends and yet returns a Flow.
     */
    suspend fun fetchMessagesByType(chatId: String?, messageId: String?, messageType: Message.MessageType): SalesIQResult<Flow<List<Message>>>

    suspend fun sendTextMessage(chatId: String, messageId: String, messageText: String?): SalesIQResult<Unit>

    suspend fun updateMessageMeta(chatId: String, messageId: String, meta: Message.Extras?): SalesIQResult<Unit>

    suspend fun updateMessageState(chatId: String, type: Message.MessageType, status: Message.Status): SalesIQResult<Unit>

    /**
     * One entry point for every message kind. The attachment, files, meta and responded message
     * are all optional, and the isRetry flag is passed along with them.
     */
    suspend fun sendMessage(acknowledgementKey: String?, chatId: String, conversationId: String, messageId: String, message: String?, messageType: Message.MessageType, attachment: Message.Attachment?, meta: Message.Extras?, respondedMessage: Message.RespondedMessage?, files: List<File>?, isRetry: Boolean): SalesIQResult<Unit>

    suspend fun deleteMessagesByType(chatId: String, messageType: Message.MessageType): SalesIQResult<Unit>

    suspend fun updateMessages(messages: List<Message>, isRead: Boolean?): SalesIQResult<Unit>

    suspend fun saveMessage(message: Message, phoneIsOnline: Boolean): SalesIQResult<Unit>

    suspend fun clearAllMessages(): SalesIQResult<Unit>

    suspend fun deleteTemporaryFiles(chatId: String, screenName: String?): SalesIQResult<Unit>

    /**
     * The Boolean inside the result is separate from whether the call itself succeeded.
     */
    suspend fun uploadFile(chatId: String, messageId: String): SalesIQResult<Boolean>

    suspend fun syncInlineForm(screenName: String): SalesIQResult<Unit>

    suspend fun getTempChatId(screenName: String): SalesIQResult<String?>

    fun updateMessageProgressAsync(chatId: String, messageId: String, progress: Int?): SalesIQResult<Unit>

    suspend fun deleteMessage(chatId: String, messageId: String): SalesIQResult<Unit>

    /**
     * fromTime and toTime are nullable, so a sync may be bounded on either side or on neither. The
     * result carries a ChatState rather than messages.
     */
    suspend fun syncMessages(acknowledgementKey: String?, conversationId: String?, chatId: String, uniqueId: String?, fromTime: Long?, toTime: Long?, isZldt: Boolean, fromBottom: Boolean, isRecursive: Boolean): SalesIQResult<ChatState>

    fun getMessageProgress(chatId: String): SalesIQResult<Flow<List<MessageProgress>?>>

    suspend fun hasMessagesOfType(chatId: String, messageType: Message.MessageType): SalesIQResult<Boolean>

    /**
     * The position comes as a Message.Position, whereas MessageSender.getMessageAt takes a top
     * flag.
     */
    suspend fun getMessage(screenName: String?, messageId: String?, fetchTop: Message.Position): SalesIQResult<Message?>

    /**
     * sent is nullable, and chatId and acknowledgementKey are both optional.
     */
    suspend fun getLastMessage(acknowledgementKey: String?, chatId: String?, sent: Boolean?): SalesIQResult<Message?>
}
