/*
 * Forwards a refresh to the conversations repository without suspending and returns its SalesIQResult
 * unchanged.
 */
package app.conversation.usecase

import conversations.ConversationsRepository
import result.SalesIQResult

class ConversationRefresher(
    private val conversationsRepository: ConversationsRepository,
) {
    fun refresh(): SalesIQResult<Unit> = conversationsRepository.refresh()
}
