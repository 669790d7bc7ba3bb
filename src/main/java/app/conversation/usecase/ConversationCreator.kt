/*
 * Creates a conversation by forwarding chat type, room type, called user, room id and an optional
 * room name to the conversations repository in that order, and returns the created Conversation
 * inside a SendResult.
 */
package app.conversation.usecase

import conversations.ConversationsRepository
import com.zoho.livechat.android.models.SalesIQChat as Conversation
import result.SalesIQResult as SendResult

class ConversationCreator(
    private val conversationsRepository: ConversationsRepository,
) {
    suspend fun create(
        chatType: String,
        roomType: String,
        calledUserId: String,
        roomId: String,
        roomName: String?,
    ): SendResult<Conversation> =
        conversationsRepository.create(chatType, roomType, calledUserId, roomId, roomName)
}
