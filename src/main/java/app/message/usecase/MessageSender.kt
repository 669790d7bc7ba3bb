/*
 * Sends a message through the messages repository, forwarding all ten arguments in their declared
 * order.
 */
package app.message.usecase

import chat.Message
import java.io.File
import messages.MessagesRepository
import result.SalesIQResult

class MessageSender(
    private val messagesRepository: MessagesRepository,
) {
    /**
     * Only chatId, conversationId and messageId must be given besides acknowledgementKey, which
     * may be null. messageType defaults to Text and every other optional argument defaults to null.
     */
    @Suppress("LongParameterList")
    suspend fun send(
        acknowledgementKey: String?,
        chatId: String,
        conversationId: String,
        messageId: String,
        message: String? = null,
        messageType: Message.MessageType = Message.MessageType.Text,
        attachment: Message.Attachment? = null,
        extras: Message.Extras? = null,
        respondedMessage: Message.RespondedMessage? = null,
        files: List<File>? = null,
    ): SalesIQResult<Unit> =
        messagesRepository.sendMessage(
            acknowledgementKey,
            chatId,
            conversationId,
            messageId,
            message,
            messageType,
            attachment,
            extras,
            respondedMessage,
            files,
            false,
        )
}
