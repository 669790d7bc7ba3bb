/*
 * Fetches a chat's status text from the conversations repository, with ChatStatusKind choosing the
 * status, and returns the result unchanged.
 */
package app.conversation.usecase

import conversations.ConversationsRepository
import result.SalesIQResult

class ConversationStatusFetcher(
    private val conversationsRepository: ConversationsRepository,
) {
    /**
     * WaitingMessage is the only kind, so every call requests that one status.
     */
    enum class ChatStatusKind { WaitingMessage }

    fun fetchStatus(chatId: String, type: ChatStatusKind): SalesIQResult<String> =
        conversationsRepository.fetchStatus(chatId, type)
}
