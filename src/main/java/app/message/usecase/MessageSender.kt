/*
 * Sends a message through the messages repository, forwarding all ten arguments in their declared
 * order.
 */
package app.message.usecase

import chat.Message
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
        status: Message.MessageType = Message.MessageType.Text,
        sender: Message.Attachment? = null,
        showContent: Message.Extras? = null,
        deta: Message.RespondedMessage? = null,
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
