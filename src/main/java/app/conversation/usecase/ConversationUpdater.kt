/*
 * Suspends while the conversations repository updates the chat with the given type string, then
 * returns the repository's SalesIQResult unchanged.
 */
package app.conversation.usecase

import conversations.ConversationsRepository
import result.SalesIQResult

class ConversationUpdater(
    private val conversationsRepository: ConversationsRepository,
) {
    suspend fun update(chatId: String, type: String): SalesIQResult<Unit> =
        conversationsRepository.update(chatId, type)
}
