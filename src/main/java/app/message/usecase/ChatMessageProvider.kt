/*
 * Returns, without suspending, the messages repository's observeChatMessages result for one chat,
 * a ChatMessage list wrapped in e_2.
 */
package app.message.usecase

import chat.MessageProgress as ChatMessage
import messages.MessagesRepository
import result.SalesIQResult as SendResult
import kotlinx.coroutines.flow.Flow as e_2

class ChatMessageProvider(
    private val messagesRepository: MessagesRepository,
) {
    fun observeChatMessages(chatId: String): SendResult<e_2<List<ChatMessage>?>> =
        messagesRepository.getMessageProgress(chatId)
}
