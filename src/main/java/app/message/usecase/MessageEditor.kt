/*
 * Groups three pass-through calls to the messages repository: marking a message read in a chat,
 * deleting a chat's messages of one type, and deleting the local files of a chat's media messages.
 */
package app.message.usecase

import chat.Message
import messages.MessagesRepository
import result.SalesIQResult

class MessageEditor(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun markRead(chatId: String, messageId: String): SalesIQResult<Unit> =
        messagesRepository.readMessage(chatId, messageId)

    suspend fun deleteMessagesByType(chatId: String, messageType: Message.MessageType): SalesIQResult<Unit> =
        messagesRepository.deleteMessagesByType(chatId, messageType)

    /**
     * screenName may be null and reaches the repository as given.
     */
    suspend fun deleteTemporaryFiles(chatId: String, screenName: String?): SalesIQResult<Unit> =
        messagesRepository.deleteTemporaryFiles(chatId, screenName)
}
