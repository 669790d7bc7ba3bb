/*
 * Updates a message's status in a chat through the messages repository, passing the nullable
 * extras through unchanged.
 */
package app.message.usecase

import chat.Message
import messages.MessagesRepository
import result.SalesIQResult as SendResult

class MessageStatusUpdater(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun updateStatus(
        chatId: String,
        messageId: String,
        extras: Message.Extras?,
    ): SendResult<Unit> =
        messagesRepository.updateMessageMeta(chatId, messageId, extras)
}
