/*
 * Sends a message through the messages repository, forwarding all ten arguments in their declared
 * order.
 */
package app.message.usecase

import chat.Message as Message2
import java.io.File
import messages.MessagesRepository
import result.SalesIQResult as SendResult

class MessageSender(
    private val messagesRepository: MessagesRepository,
) {
    /**
     * Only message, local and dMessageType must be given besides chatId, which may be null. status
     * defaults to Text and every other optional argument defaults to null.
     */
    @Suppress("LongParameterList")
    suspend fun send(
        chatId: String?,
        message: String,
        local: String,
        dMessageType: String,
        type: String? = null,
        status: Message2.MessageType = Message2.MessageType.Text,
        sender: Message2.Attachment? = null,
        showContent: Message2.Extras? = null,
        deta: Message2.RespondedMessage? = null,
        thread: List<File>? = null,
    ): SendResult<Unit> =
        messagesRepository.sendMessage(
            chatId,
            message,
            local,
            dMessageType,
            type,
            status,
            sender,
            showContent,
            deta,
            thread,
            false,
        )
}
