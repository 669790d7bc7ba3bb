/*
 * Purges messages through the messages repository and returns its SalesIQResult unchanged.
 */
package app.message.usecase

import messages.MessagesRepository
import result.SalesIQResult

class MessageCleaner(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun purgeMessages(): SalesIQResult<Unit> =
        messagesRepository.clearAllMessages()
}
