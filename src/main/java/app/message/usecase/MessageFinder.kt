/*
 * Looks up a single message through the messages repository by nullable chat and message ids plus
 * a Message2.Position.
 */
package app.message.usecase

import chat.Message as Message2
import messages.MessagesRepository
import result.SalesIQResult as SendResult

class MessageFinder(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun findMessage(
        chatId: String?,
        messageId: String?,
        status: Message2.Position,
    ): SendResult<Message2?> =
        messagesRepository.getMessage(chatId, messageId, status)
}
