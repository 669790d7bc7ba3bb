/*
 * Purges messages through the messages repository and returns its SendResult unchanged.
 */
package app.message.usecase

import messages.MessagesRepository
import result.SalesIQResult as SendResult

class MessageCleaner(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun purgeMessages(): SendResult<Unit> =
        messagesRepository.clearAllMessages()
}
