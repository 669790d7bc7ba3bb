/*
 * The chat screen's data: the shown chat's messages (newest first, with a load-more row while
 * older pages exist), its sync with the server, the departments a visitor may pick, and sending.
 * Syncing stores the server's page through the repository, then hands the messages waiting for
 * the chat (the server's incoming payloads) to the MessageSyncManager.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.chat.handlers.MessageSyncManager
import app.message.usecase.ChatMessageQuery
import app.message.usecase.MessageLoaderPaged
import app.message.usecase.MessageSender
import app.repository.MessageRepositoryImpl
import chat.ChatState
import chat.Message
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livechat.help.HelpItems
import livechat.settings.SettingsManager
import parser.JsonParser
import remote.MessagesRemoteDataSource
import result.SalesIQResult
import java.util.Hashtable
import kotlin.jvm.functions.Function0

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    enum class SyncType { Initial, Reconnection, LoadMore }

    private val repository = MessageRepositoryImpl.getInstance(application)
    private val messageLoaderPaged = MessageLoaderPaged(repository)
    private val chatMessageQuery = ChatMessageQuery(repository)
    private val messageSender = MessageSender(repository)
    private val remote = MessagesRemoteDataSource()
    private val syncManager = MessageSyncManager(application)

    private val messagesState = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = messagesState

    private val chatStateValue = MutableStateFlow<ChatState?>(null)
    val chatState: StateFlow<ChatState?> = chatStateValue

    val departments = MutableStateFlow<List<HelpItems>?>(null)

    private var syncJob: Job? = null
    private var observeJob: Job? = null
    private var shownChatId: String? = null

    private val screenName: String?
        get() = SettingsManager.getInstance().getString(SettingsManager.SCREEN_NAME)

    /**
     * Brings the chat's newest page (an older page for LoadMore) from the server; chats with
     * status 7 have no conversation yet and sync by the visitor's zldt. A sync still running is
     * left alone unless forceSync. Then the waiting incoming messages are processed.
     */
    fun syncMessages(
        conversationId: String?,
        visitorId: String?,
        chatId: String,
        rChatId: String?,
        isStatusSeven: Boolean,
        forceSync: Boolean,
        syncType: SyncType
    ): Job? {
        if (syncJob?.isActive == true && !forceSync) return syncJob
        syncJob?.cancel()
        syncJob = viewModelScope.launch {
            // a failed or not yet synced message (time -1) is no bound for older pages
            val oldest = messagesState.value.lastOrNull { it.messageType != Message.MessageType.LoadMore && it.serverTime > 0 }
            val loadMore = syncType == SyncType.LoadMore
            val result = messageLoaderPaged.loadMessagesPage(
                visitorId, conversationId, chatId, rChatId,
                null, if (loadMore) oldest?.serverTime else null,
                isStatusSeven, !loadMore
            )
            // a sync from the bottom keeps the "more pages" flag that the oldest loaded page set
            if (result.isSuccess) chatStateValue.value = if (loadMore) result.data else result.data.copy(hasMore = result.data.hasMore || chatStateValue.value?.hasMore == true)
            else LiveChatUtil.log(result.error)
            val screen = screenName ?: return@launch
            // the server hands the incoming messages out once: a sync that replaces this one must
            // not cancel their fetch and processing
            withContext(NonCancellable) {
                val incoming = remote.get<List<JsonObject>>(screen, "chats/$chatId/incoming", incomingType)
                val tables = incoming.data.orEmpty().mapNotNull {
                    @Suppress("UNCHECKED_CAST")
                    JsonParser.parse(it.toString()) as? Hashtable<String, Any>
                }
                if (tables.isNotEmpty()) syncManager.processMessages(tables, null, chatId, forceSync, false, object : Function0<Unit> {
                    override fun invoke() = LiveChatUtil.log("stored ${tables.size} incoming messages of $chatId")
                }).join()
            }
        }
        return syncJob
    }

    /** The same sync for a stored chat, with its ids and its status. */
    fun syncMessages(chat: SalesIQChat, forceSync: Boolean, syncType: SyncType): Job? =
        syncMessages(chat.convID, chat.visitorid, chat.chid, chat.rchatid, chat.status == 7, forceSync, syncType)

    /** Shows the chat's stored messages and keeps following them. */
    fun loadMessages(conversationId: String?, chatId: String) {
        observeJob?.cancel()
        // another chat starts without the paging state of the one shown before
        if (chatId != shownChatId) chatStateValue.value = null
        shownChatId = chatId
        observeJob = viewModelScope.launch {
            val result = chatMessageQuery.observeChatMessagesByType(null, chatId)
            if (!result.isSuccess) return@launch LiveChatUtil.log(result.error)
            result.data.combine(chatStateValue) { stored, state ->
                val sorted = stored.sortedWith(ServerTimeComparator())
                if (state?.hasMore == true && sorted.isNotEmpty()) {
                    sorted + Message(null, null, chatId, Message.MessageType.LoadMore, Message.Status.Sent, LOAD_MORE_ID)
                } else sorted
            }.collect { messagesState.value = it }
        }
    }

    /** Loads the departments a visitor may start a chat with. */
    fun loadDepartments(): Job? {
        val screen = screenName ?: return null
        return viewModelScope.launch {
            val response = remote.get<List<String>>(screen, "departments", departmentsType)
            response.data?.let { names -> departments.value = names.map { HelpItems.DepartmentItem(it) } }
        }
    }

    /**
     * Sends the visitor's text to the chat; the message shows at once as Sending. A sent message is
     * followed by a sync, which brings its server time and any answer; a sync still running may
     * have asked before the message arrived, so the new one starts after it.
     */
    suspend fun sendMessage(chat: SalesIQChat, text: String): SalesIQResult<Unit> =
        messageSender.send(
            chat.visitorid, chat.chid, chat.convID ?: "", System.currentTimeMillis().toString(), text
        ).also {
            if (!it.isSuccess) return@also
            syncJob?.join()
            syncMessages(chat, false, SyncType.Initial)
        }

    companion object {
        const val LOAD_MORE_ID = "load_more"
        private val incomingType = object : TypeToken<List<JsonObject>>() {}.type
        private val departmentsType = object : TypeToken<List<String>>() {}.type
    }
}
