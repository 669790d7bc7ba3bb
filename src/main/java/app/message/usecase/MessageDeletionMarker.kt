/*
 * Asks the messages repository to mark one message in a chat as deleted and returns its result
 * unchanged.
 */
package app.message.usecase

import messages.MessagesRepository
import result.SalesIQResult

class MessageDeletionMarker(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun markDeleted(chatId: String, messageId: String): SalesIQResult<Unit> =
        messagesRepository.deleteMessage(chatId, messageId)
}
