/*
 * Conversations of the configured visitor on the chat server, mirrored in the local conversations store so that
 * LiveChatUtil.getChat and getChatFromConvID find them. archive and refresh return at once and
 * finish in the application scope; fetchStatus answers on the calling thread.
 */
package com.zoho.livechat.android.modules.conversations.data

import app.conversation.usecase.ConversationStatusFetcher.ChatStatusKind
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.asSalesIQResult
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.utils.LiveChatUtil
import conversations.ConversationsRepository
import kotlinx.coroutines.launch
import livechat.settings.SettingsManager
import remote.MessagesRemoteDataSource
import result.SalesIQResult
import scope.ScopeProvider

/**
 * The constructor is private, so getInstance is the only way to build one, with a new remote data
 * source and the shared local store.
 */
class ConversationsRepositoryImpl private constructor(
    private val remote: MessagesRemoteDataSource,
    private val local: ConversationsLocalDataSource
) : ConversationsRepository {

    /**
     * Read again on every use rather than cached, so each request uses the settings current at the
     * time of the call.
     */
    private val settings: SettingsManager
        get() = SettingsManager.getInstance()

    /**
     * A missing screen name becomes an empty string; this value is the first argument of every
     * remote call below.
     */
    private val screenName: String
        get() = settings.getString(SettingsManager.SCREEN_NAME) ?: ""

    /**
     * Builds a JSON request body from key/value pairs.
     */
    private fun body(vararg fields: Pair<String, Any?>) = JsonObject().apply {
        // Booleans and numbers stay JSON primitives, lists become arrays of their elements'
        // toString, and anything else becomes a string; for example "ids" to listOf("a", "b")
        // gives {"ids":["a","b"]}.
        fields.forEach { (key, value) ->
            when (value) {
                is Boolean -> addProperty(key, value)
                is Number -> addProperty(key, value)
                is List<*> -> add(key, JsonArray().apply { value.forEach { add(it.toString()) } })
                // A null value leaves the key out, so an optional field such as room_name or
                // duration is missing from the body rather than sent as JSON null.
                null -> Unit
                else -> addProperty(key, value.toString())
            }
        }
    }

    /** Stores the conversation the server answered with, when it answered with one. */
    private suspend fun SalesIQResponse<SalesIQChat>.store(): SalesIQResponse<SalesIQChat> =
        also { response -> response.data?.let { local.save(it.withLocalFields()) } }

    /** The server's conversation with the fields that only the device keeps taken from the stored row. */
    private suspend fun SalesIQChat.withLocalFields(): SalesIQChat = local.getChat(chid)?.let { stored ->
        copy(messageCount = stored.messageCount, lastMessageTime = stored.lastMessageTime, sendErrorCode = stored.sendErrorCode)
    } ?: this

    /**
     * Adds the visitor id and zldt from settings to the room fields. The answered conversation is
     * saved by store() before the result is built, so it is kept even if the caller ignores the
     * result; a failed call has no data and saves nothing.
     */
    override suspend fun create(chatType: String, roomType: String, calledUserId: String, roomId: String, roomName: String?): SalesIQResult<SalesIQChat> =
        remote.post<SalesIQChat>(screenName, "conversations", body("chat_type" to chatType, "room_type" to roomType,
            "called_user_id" to calledUserId, "room_id" to roomId, "room_name" to roomName,
            "visitor_id" to settings.getString(SettingsManager.VISITOR_ID), "zldt" to settings.getString(SettingsManager.ZLDT)), SalesIQChat::class.java).store().asSalesIQResult()

    /**
     * map { } drops the conversation, so the caller learns only success or failure, while the
     * answered conversation is still stored.
     */
    override suspend fun edit(conversation: String, topicName: String, typing: Boolean, priority: Boolean, icon3: String?, color: String?, icon: String?): SalesIQResult<Unit> =
        remote.put<SalesIQChat>(screenName, "conversations/$conversation", body("title" to topicName, "typing" to typing,
            "priority" to priority, "icon3" to icon3, "color" to color, "icon" to icon), SalesIQChat::class.java).store().asSalesIQResult().map { }

    /**
     * The archived state reaches the local store only through the conversation the server answers
     * with; the caller never sees a failure.
     */
    override fun archive(chatId: String): SalesIQResult<Unit> = launch {
        remote.post<SalesIQChat>(screenName, "chats/$chatId/archive", body(), SalesIQChat::class.java).store()
    }

    /**
     * A null duration leaves the field out of the request body.
     */
    override suspend fun mute(chatId: String, duration: Int?): SalesIQResult<Unit> =
        remote.post<SalesIQChat>(screenName, "chats/$chatId/mute", body("duration" to duration), SalesIQChat::class.java).store().asSalesIQResult().map { }

    /**
     * Saves each listed conversation with its device-only fields kept. Conversations missing from
     * the answer stay in the store, and an answer with no data saves nothing.
     */
    override fun refresh(): SalesIQResult<Unit> = launch {
        remote.get<List<SalesIQChat>>(screenName, "conversations", chatList).data?.let { chats -> local.saveAll(chats.map { it.withLocalFields() }) }
    }

    /**
     * Changes nothing locally; the result is the server's boolean.
     */
    override suspend fun exists(ids: List<String>): SalesIQResult<Boolean> =
        remote.post<Boolean>(screenName, "conversations/exists", body("ids" to ids), Boolean::class.java).asSalesIQResult()

    /**
     * The answer is returned as it is and not stored locally.
     */
    override fun fetchStatus(chatId: String, type: ChatStatusKind): SalesIQResult<String> =
        remote.getNow<String>(screenName, "chats/$chatId/status/waiting_message", String::class.java).asSalesIQResult()

    /**
     * Sends only the new type; the updated conversation the server answers with is stored.
     */
    override suspend fun update(chatId: String, type: String): SalesIQResult<Unit> =
        remote.put<SalesIQChat>(screenName, "chats/$chatId", body("type" to type), SalesIQChat::class.java).store().asSalesIQResult().map { }

    /** Success means the work was started; its failure is only logged. */
    private fun launch(block: suspend () -> Unit): SalesIQResult<Unit> {
        // The block runs in the application scope, so it outlives the caller. runCatching keeps
        // any throwable from reaching the scope and logs it instead.
        ScopeProvider.getApplicationScope().launch { runCatching { block() }.onFailure { LiveChatUtil.log(it) } }
        return SalesIQResult.success(Unit)
    }

    companion object {
        /**
         * The anonymous TypeToken keeps the element type List<SalesIQChat>, which a plain class
         * object loses to erasure, so Gson can parse each element as a SalesIQChat.
         */
        private val chatList = object : TypeToken<List<SalesIQChat>>() {}.type

        @Volatile
        private var instance: ConversationsRepositoryImpl? = null

        @JvmStatic
        fun getInstance(): ConversationsRepositoryImpl = instance ?: synchronized(this) {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside synchronized means two threads racing on the first call
            // still create only one instance.
            instance ?: ConversationsRepositoryImpl(MessagesRemoteDataSource(), ConversationsLocalDataSource.getInstance()).also { instance = it }
        }
    }
}
