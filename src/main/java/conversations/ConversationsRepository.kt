/*
 * The conversations repository that the conversation use cases call.
 */
package conversations

import app.conversation.usecase.ConversationStatusFetcher.ChatStatusKind
import com.zoho.livechat.android.models.SalesIQChat
import result.SalesIQResult

/**
 * Every operation answers with a SalesIQResult carrying its data or an error. Most are suspend
 * functions and must run in a coroutine; archive, refresh and fetchStatus are plain calls that
 * block their caller until they return.
 */
interface ConversationsRepository {
    suspend fun create(chatType: String, roomType: String, calledUserId: String, roomId: String, roomName: String?): SalesIQResult<SalesIQChat>

    suspend fun edit(conversation: String, topicName: String, typing: Boolean, priority: Boolean, icon3: String?, color: String?, icon: String?): SalesIQResult<Unit>

    fun archive(chatId: String): SalesIQResult<Unit>

    suspend fun mute(chatId: String, duration: Int?): SalesIQResult<Unit>

    fun refresh(): SalesIQResult<Unit>

    suspend fun exists(ids: List<String>): SalesIQResult<Boolean>

    fun fetchStatus(chatId: String, type: ChatStatusKind): SalesIQResult<String>

    suspend fun update(chatId: String, type: String): SalesIQResult<Unit>
}
