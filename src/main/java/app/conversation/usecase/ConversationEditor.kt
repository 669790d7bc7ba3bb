/*
 * Edits a conversation's topic, flags and appearance through the conversations repository.
 */
package app.conversation.usecase

import conversations.ConversationsRepository
import result.SalesIQResult

class ConversationEditor(
    private val conversationsRepository: ConversationsRepository,
) {
    /**
     * The arguments are passed in a different order than declared: icon3 goes fifth, ahead of
     * color and icon.
     */
    suspend fun edit(
        conversation: String,
        topicName: String,
        typing: Boolean,
        priority: Boolean,
        color: String?,
        icon: String?,
        icon3: String?,
    ): SalesIQResult<Unit> =
        conversationsRepository.edit(conversation, topicName, typing, priority, icon3, color, icon)
}
