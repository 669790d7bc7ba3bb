/*
 * Reads a message's text, which may be null, and checks whether a message has a given
 * Message2.MessageType, both through the messages repository.
 */
package app.message.usecase

import chat.Message2
import messages.MessagesRepository
import result.SendResult

class MessageTextFetcher(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun fetchText(messageId: String): SendResult<String?> =
        messagesRepository.fetchText(messageId)

    suspend fun isMessageOfType(messageId: String, type: Message2.MessageType): SendResult<Boolean> =
        messagesRepository.isMessageOfType(messageId, type)
}
