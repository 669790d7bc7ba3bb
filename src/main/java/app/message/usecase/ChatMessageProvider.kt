/*
 * Returns, without suspending, the messages repository's observeChatMessages result for one chat,
 * a MessageProgress list wrapped in Flow.
 */
package app.message.usecase

import chat.MessageProgress
import messages.MessagesRepository
import result.SalesIQResult
import kotlinx.coroutines.flow.Flow

class ChatMessageProvider(
    private val messagesRepository: MessagesRepository,
) {
    fun observeChatMessages(chatId: String): SalesIQResult<Flow<List<MessageProgress>?>> =
        messagesRepository.getMessageProgress(chatId)
}
