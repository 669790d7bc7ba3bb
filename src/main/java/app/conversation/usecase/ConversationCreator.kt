/*
 * Creates a conversation by forwarding chat type, room type, called user, room id and an optional
 * room name to the conversations repository in that order, and returns the created SalesIQChat
 * inside a SalesIQResult.
 */
package app.conversation.usecase

import conversations.ConversationsRepository
import com.zoho.livechat.android.models.SalesIQChat
import result.SalesIQResult

class ConversationCreator(
    private val conversationsRepository: ConversationsRepository,
) {
    suspend fun create(
        chatType: String,
        roomType: String,
        calledUserId: String,
        roomId: String,
        roomName: String?,
    ): SalesIQResult<SalesIQChat> =
        conversationsRepository.create(chatType, roomType, calledUserId, roomId, roomName)
}
