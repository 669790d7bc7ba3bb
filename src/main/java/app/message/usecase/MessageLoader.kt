/*
 * Loads messages from the messages repository, either all at once, as a single message, or as the
 * e_2-wrapped list returned by observeMessages.
 */
package app.message.usecase

import chat.Message as Message2
import messages.MessagesRepository
import result.SalesIQResult as SendResult
import kotlinx.coroutines.flow.Flow as e_2

class MessageLoader(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun loadMessages(): SendResult<List<Message2>> =
        messagesRepository.loadAllMessages()

    /**
     * Both ids are nullable and forwarded as given. itemCount defaults to false, so callers may
     * omit it.
     */
    suspend fun loadMessage(
        id: String?,
        messageId: String?,
        itemCount: Boolean = false,
    ): SendResult<Message2?> =
        messagesRepository.getLastMessage(id, messageId, itemCount)

    suspend fun observeMessages(): SendResult<e_2<List<Message2>>> =
        messagesRepository.fetchChats()
}
