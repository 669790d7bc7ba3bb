/*
 * Sends a stored message of a chat again through the messages repository; the Boolean inside the
 * result tells whether its file is at or above the size limit.
 */
package app.message.usecase

import messages.MessagesRepository
import result.SalesIQResult

class MessageSentChecker(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun resend(chatId: String, messageId: String): SalesIQResult<Boolean> =
        messagesRepository.uploadFile(chatId, messageId)
}
