/*
 * Updates a list of stored messages through the messages repository in one call, forwarding the
 * nullable isRead flag untouched.
 */
package app.message.usecase

import chat.Message
import messages.MessagesRepository
import result.SalesIQResult

class MessageBatchSender(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun updateMessages(messages: List<Message>, isRead: Boolean?): SalesIQResult<Unit> =
        messagesRepository.updateMessages(messages, isRead)
}
