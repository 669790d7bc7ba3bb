/*
 * Loads messages from the messages repository, either all at once, as a single message, or as the
 * Flow-wrapped list returned by observeMessages.
 */
package app.message.usecase

import chat.Message
import messages.MessagesRepository
import result.SalesIQResult as SendResult
import kotlinx.coroutines.flow.Flow

class MessageLoader(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun loadMessages(): SendResult<List<Message>> =
        messagesRepository.loadAllMessages()

    /**
     * Both ids are nullable and forwarded as given. itemCount defaults to false, so callers may
     * omit it.
     */
    suspend fun loadMessage(
        id: String?,
        messageId: String?,
        itemCount: Boolean = false,
    ): SendResult<Message?> =
        messagesRepository.getLastMessage(id, messageId, itemCount)

    suspend fun observeMessages(): SendResult<Flow<List<Message>>> =
        messagesRepository.fetchChats()
}
