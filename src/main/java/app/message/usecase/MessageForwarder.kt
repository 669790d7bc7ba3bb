/*
 * Forwards an existing Message through the messages repository, with the status flag defaulting
 * to false.
 */
package app.message.usecase

import chat.Message
import messages.MessagesRepository
import result.SalesIQResult as SendResult

class MessageForwarder(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun forwardMessage(message: Message, status: Boolean = false): SendResult<Unit> =
        messagesRepository.saveMessage(message, status)
}
