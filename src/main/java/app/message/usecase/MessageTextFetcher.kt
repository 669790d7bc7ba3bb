/*
 * Reads a message's text, which may be null, and checks whether a message has a given
 * Message.MessageType, both through the messages repository.
 */
package app.message.usecase

import chat.Message
import messages.MessagesRepository
import result.SalesIQResult as SendResult

class MessageTextFetcher(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun fetchText(messageId: String): SendResult<String?> =
        messagesRepository.getTempChatId(messageId)

    suspend fun isMessageOfType(messageId: String, type: Message.MessageType): SendResult<Boolean> =
        messagesRepository.hasMessagesOfType(messageId, type)
}
