/*
 * Asks the messages repository whether a message in a chat counts as sent, returning a Boolean
 * inside a SendResult.
 */
package app.message.usecase

import messages.MessagesRepository
import result.SalesIQResult as SendResult

class MessageSentChecker(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun isSent(chatId: String, messageId: String): SendResult<Boolean> =
        messagesRepository.uploadFile(chatId, messageId)
}
