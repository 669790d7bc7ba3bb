/*
 * Deletes one message by id through the messages repository and returns its SendResult unchanged.
 */
package app.message.usecase

import messages.MessagesRepository
import result.SalesIQResult as SendResult

class MessageDeleter(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun deleteMessage(messageId: String): SendResult<Unit> =
        messagesRepository.deleteConversation(messageId)
}
