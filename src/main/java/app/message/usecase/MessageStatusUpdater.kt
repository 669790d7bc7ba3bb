/*
 * Updates a message's extras in a chat through the messages repository, passing the nullable
 * extras through unchanged.
 */
package app.message.usecase

import chat.Message
import messages.MessagesRepository
import result.SalesIQResult

class MessageStatusUpdater(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun updateExtras(
        chatId: String,
        messageId: String,
        extras: Message.Extras?,
    ): SalesIQResult<Unit> =
        messagesRepository.updateMessageMeta(chatId, messageId, extras)
}
