/*
 * Mutes a chat through the conversations repository. The nullable duration is passed straight
 * through, and the result is returned unchanged.
 */
package app.conversation.usecase

import conversations.ConversationsRepository
import result.SalesIQResult

class ConversationMuter(
    private val conversationsRepository: ConversationsRepository,
) {
    suspend fun mute(chatId: String, duration: Int?): SalesIQResult<Unit> =
        conversationsRepository.mute(chatId, duration)
}
