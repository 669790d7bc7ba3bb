/*
 * Loads one page of a chat as a ChatState through the messages repository, passing all eight
 * arguments in their declared order.
 */
package app.message.usecase

import chat.ChatState
import messages.MessagesRepository
import result.SalesIQResult

class MessageLoaderPaged(
    private val messagesRepository: MessagesRepository,
) {
    /**
     * Only chatId is required to be non-null. fromTime and toTime default to null, and isZldt and
     * fromBottom default to false.
     */
    @Suppress("LongParameterList")
    suspend fun loadMessagesPage(
        acknowledgementKey: String?,
        conversationId: String?,
        chatId: String,
        uniqueId: String?,
        fromTime: Long? = null,
        toTime: Long? = null,
        isZldt: Boolean = false,
        fromBottom: Boolean = false,
    ): SalesIQResult<ChatState> =
        messagesRepository.syncMessages(
            acknowledgementKey,
            conversationId,
            chatId,
            uniqueId,
            fromTime,
            toTime,
            isZldt,
            fromBottom,
            false,
        )
}
