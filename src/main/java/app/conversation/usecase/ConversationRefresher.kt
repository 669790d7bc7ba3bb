/*
 * Forwards a refresh to the conversations repository without suspending and returns its SendResult
 * unchanged.
 */
package app.conversation.usecase

import conversations.ConversationsRepository
import result.SalesIQResult as SendResult

class ConversationRefresher(
    private val conversationsRepository: ConversationsRepository,
) {
    fun refresh(): SendResult<Unit> = conversationsRepository.refresh()
}
