/*
 * Queries one chat's messages through the messages repository: a suspending list load filtered by
 * an optional type, a search by ids and message type, and a non-suspending observation.
 */
package app.message.usecase

import chat.Message
import messages.MessagesRepository
import result.SalesIQResult
import kotlinx.coroutines.flow.Flow

class ChatMessageQuery(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun loadChatMessages(type: String?, chatId: String): SalesIQResult<List<Message>> =
        messagesRepository.fetchMessages(type, chatId)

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
     * This is the only member that does not suspend, and it takes the same type and chatId as
     * loadChatMessages.
     */
    fun observeChatMessagesByType(
        type: String?,
        chatId: String,
    ): SalesIQResult<Flow<List<Message>>> =
        messagesRepository.getMessagesLiveData(type, chatId)
}
