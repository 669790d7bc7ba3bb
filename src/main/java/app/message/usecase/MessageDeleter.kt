/*
 * Deletes every stored message of one chat through the messages repository and returns its result
 * unchanged.
 */
package app.message.usecase

import messages.MessagesRepository
import result.SalesIQResult

class MessageDeleter(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun deleteConversation(chatId: String): SalesIQResult<Unit> =
        messagesRepository.deleteConversation(chatId)
}
