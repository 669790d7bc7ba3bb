/*
 * Stores a Message through the messages repository, with the phoneIsOnline flag defaulting to
 * false.
 */
package app.message.usecase

import chat.Message
import messages.MessagesRepository
import result.SalesIQResult

class MessageForwarder(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun saveMessage(message: Message, phoneIsOnline: Boolean = false): SalesIQResult<Unit> =
        messagesRepository.saveMessage(message, phoneIsOnline)
}
