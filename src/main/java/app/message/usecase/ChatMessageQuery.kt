/*
 * Queries one chat's messages through the messages repository: a suspending list load from a
 * message id, a search by ids and message type, and a non-suspending observation.
 */
package app.message.usecase

import chat.Message
import messages.MessagesRepository
import result.SalesIQResult
import kotlinx.coroutines.flow.Flow

class ChatMessageQuery(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun loadChatMessages(chatId: String?, messageId: String): SalesIQResult<List<Message>> =
        messagesRepository.fetchMessages(chatId, messageId)

    /**
     * Unlike loadChatMessages, this returns its list wrapped in Flow.
     */
    suspend fun searchMessages(
        chatId: String?,
        messageId: String?,
        messageType: Message.MessageType,
    ): SalesIQResult<Flow<List<Message>>> =
        messagesRepository.fetchMessagesByType(chatId, messageId, messageType)

    /**
     * This is the only member that does not suspend.
     */
    fun observeChatMessages(
        acknowledgementKey: String?,
        chatId: String,
    ): SalesIQResult<Flow<List<Message>>> =
        messagesRepository.getMessagesLiveData(acknowledgementKey, chatId)
}
