/*
 * Forwards an existing Message2 through the messages repository, with the status flag defaulting
 * to false.
 */
package app.message.usecase

import chat.Message as Message2
import messages.MessagesRepository
import result.SalesIQResult as SendResult

class MessageForwarder(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun forwardMessage(message: Message2, status: Boolean = false): SendResult<Unit> =
        messagesRepository.saveMessage(message, status)
}
