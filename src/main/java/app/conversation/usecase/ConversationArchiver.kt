/*
 * Archives one chat through the conversations repository without suspending and returns the
 * repository's SalesIQResult unchanged.
 */
package app.conversation.usecase

import conversations.ConversationsRepository
import result.SalesIQResult

class ConversationArchiver(
    private val conversationsRepository: ConversationsRepository,
) {
    fun archive(chatId: String): SalesIQResult<Unit> =
        conversationsRepository.archive(chatId)
}
