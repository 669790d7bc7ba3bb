/*
 * Marks an item as read on a channel through the messages repository. channelId defaults to null
 * and is passed through as given.
 */
package app.message.usecase

import messages.MessagesRepository
import result.SalesIQResult as SendResult

class MessageMarker(
    private val messagesRepository: MessagesRepository,
) {
    suspend fun markAsRead(
        channel: String,
        id: String,
        channelId: String? = null,
    ): SendResult<Unit> =
        messagesRepository.sendTextMessage(channel, id, channelId)
}
