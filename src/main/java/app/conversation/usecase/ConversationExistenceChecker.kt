/*
 * Asks the conversations repository whether the given conversation ids exist, passing the list in
 * and returning the repository's SalesIQResult as is.
 */
package app.conversation.usecase

import conversations.ConversationsRepository
import result.SalesIQResult

class ConversationExistenceChecker(
    private val conversationsRepository: ConversationsRepository,
) {
    suspend fun exists(ids: List<String>): SalesIQResult<Boolean> =
        conversationsRepository.exists(ids)
}
