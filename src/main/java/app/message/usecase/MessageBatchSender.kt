/*
 * Sends a list of messages through the messages repository in one call, forwarding the nullable
 * addToQueue flag untouched.
 */
package app.message.usecase

import chat.Message
import messages.MessagesRepository
import result.SalesIQResult as SendResult

class MessageBatchSender(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun sendMessages(messages: List<Message>, addToQueue: Boolean?): SendResult<Unit> =
        messagesRepository.updateMessages(messages, addToQueue)
}
