/*
 * Groups three pass-through calls to the messages repository: marking a message read in a room,
 * sending typed text with a message type, and updating a chat's text.
 */
package app.message.usecase

import chat.Message
import messages.MessagesRepository
import result.SalesIQResult as SendResult

class MessageEditor(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun markRead(messageId: String, roomId: String): SendResult<Unit> =
        messagesRepository.readMessage(messageId, roomId)

    suspend fun sendTyped(text: String, reply: Message.MessageType): SendResult<Unit> =
        messagesRepository.deleteMessagesByType(text, reply)

    /**
     * message may be null and reaches the repository as given.
     */
    suspend fun updateText(chatId: String, message: String?): SendResult<Unit> =
        messagesRepository.deleteTemporaryFiles(chatId, message)
}
