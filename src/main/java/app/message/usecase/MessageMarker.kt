/*
 * Replaces a stored message's text through the messages repository. messageText defaults to null
 * and is passed through as given.
 */
package app.message.usecase

import messages.MessagesRepository
import result.SalesIQResult

class MessageMarker(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun editText(
        chatId: String,
        messageId: String,
        messageText: String? = null,
    ): SalesIQResult<Unit> =
        messagesRepository.sendTextMessage(chatId, messageId, messageText)
}
