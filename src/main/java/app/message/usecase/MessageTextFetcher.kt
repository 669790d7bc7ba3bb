/*
 * Reads the id of a screen's temporary chat, which may be null, and checks whether a chat has
 * messages of a given Message.MessageType, both through the messages repository.
 */
package app.message.usecase

import chat.Message
import messages.MessagesRepository
import result.SalesIQResult

class MessageTextFetcher(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun getTempChatId(screenName: String): SalesIQResult<String?> =
        messagesRepository.getTempChatId(screenName)

    suspend fun isMessageOfType(chatId: String, type: Message.MessageType): SalesIQResult<Boolean> =
        messagesRepository.hasMessagesOfType(chatId, type)
}
