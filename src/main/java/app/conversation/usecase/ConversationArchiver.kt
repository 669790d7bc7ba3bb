/*
 * Archives one chat through the conversations repository without suspending and returns the
 * repository's SendResult unchanged.
 */
package app.conversation.usecase

import conversations.ConversationsRepository
import result.SalesIQResult as SendResult

class ConversationArchiver(
    private val conversationsRepository: ConversationsRepository,
) {
    fun archive(chatId: String): SendResult<Unit> =
        conversationsRepository.archive(chatId)
}
