/*
 * Resends one message by id through the messages repository and returns its SendResult.
 */
package app.message.usecase

import messages.MessagesRepository
import result.SalesIQResult as SendResult

class MessageResender(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun resend(messageId: String): SendResult<Unit> =
        messagesRepository.syncInlineForm(messageId)
}
