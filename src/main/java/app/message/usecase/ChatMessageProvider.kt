/*
 * Returns, without suspending, the messages repository's observeChatMessages result for one chat,
 * a ChatMessage list wrapped in Flow.
 */
package app.message.usecase

import chat.MessageProgress as ChatMessage
import messages.MessagesRepository
import result.SalesIQResult as SendResult
import kotlinx.coroutines.flow.Flow

class ChatMessageProvider(
    private val messagesRepository: MessagesRepository,
) {
    fun observeChatMessages(chatId: String): SendResult<Flow<List<ChatMessage>?>> =
        messagesRepository.getMessageProgress(chatId)
}
