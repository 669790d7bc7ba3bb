/*
 * Loads one page of a chat as a ChatState through the messages repository, passing all eight
 * arguments in their declared order.
 */
package app.message.usecase

import chat.ChatState
import messages.MessagesRepository
import result.SalesIQResult as SendResult

class MessageLoaderPaged(
    private val messagesRepository: MessagesRepository,
) {
    /**
     * Only screenName is required to be non-null. direction2 and direction1 default to null,
     * chatDisable and staff default to false, and direction2 is passed before direction1.
     */
    @Suppress("LongParameterList")
    suspend fun loadMessagesPage(
        chatId: String?,
        messageId: String?,
        screenName: String,
        direction: String?,
        direction2: Long? = null,
        direction1: Long? = null,
        chatDisable: Boolean = false,
        staff: Boolean = false,
    ): SendResult<ChatState> =
        messagesRepository.syncMessages(
            chatId,
            messageId,
            screenName,
            direction,
            direction2,
            direction1,
            chatDisable,
            staff,
            false,
        )
}
