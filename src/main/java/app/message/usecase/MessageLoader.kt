/*
 * Loads messages from the messages repository, either all at once, as a chat's last message, or as
 * the Flow-wrapped list returned by observeMessages.
 */
package app.message.usecase

import chat.Message
import messages.MessagesRepository
import result.SalesIQResult
import kotlinx.coroutines.flow.Flow

class MessageLoader(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun loadMessages(): SalesIQResult<List<Message>> =
        messagesRepository.loadAllMessages()

    /**
     * Both keys are nullable and forwarded as given. sent defaults to false, so callers may omit
     * it.
     */
    suspend fun loadLastMessage(
        acknowledgementKey: String?,
        chatId: String?,
        sent: Boolean = false,
    ): SalesIQResult<Message?> =
        messagesRepository.getLastMessage(acknowledgementKey, chatId, sent)

    suspend fun observeMessages(): SalesIQResult<Flow<List<Message>>> =
        messagesRepository.fetchChats()
}
