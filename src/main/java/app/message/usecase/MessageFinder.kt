/*
 * Looks up a single message through the messages repository by nullable chat and message ids plus
 * a Message.Position.
 */
package app.message.usecase

import chat.Message
import messages.MessagesRepository
import result.SalesIQResult

class MessageFinder(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun findMessage(
        chatId: String?,
        messageId: String?,
        position: Message.Position,
    ): SalesIQResult<Message?> =
        messagesRepository.getMessage(chatId, messageId, position)
}
