/*
 * Implements the message repository on top of a local message store (MessageSender), a remote data
 * source and a conversation DAO. It converts between stored MessageEntity rows and Message
 * objects with the shared Gson. Sending follows a fixed path: sendMessage first writes a local row
 * with a provisional status through sendMessageInternal, then uploads through the remote source
 * while progress callbacks update an in-memory per-chat progress map, and finally marks the row
 * Sent or Failure. syncMessages pulls pages from the server into local storage, and it clears and
 * re-fetches when the stored history cannot be joined to the newest page. Collaborators are built
 * lazily, and one instance is shared through getInstance.
 *
 * Turns cached message entities into messages for collectors. A map of message lists keyed by
 * string lives in a holder created by CacheHolderProvider, and MessagesByKey picks one key's list
 * out of each emitted map. MappedMessages and its Second and Third variants pass each list through
 * MessageMapper together with the repository's SettingsManager and ConversationsLocalDataSource. Each
 * wrapper hands its upstream a Collector that transforms the value and forwards it downstream, so
 * the work happens only inside emit, once per collection.
 */
package app.repository

import android.app.Application
import app.di.AppModule
import chat.ChatState
import chat.Message
import chat.MessageProgress
import chat.UploadFileType
import com.google.gson.JsonObject
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.asSalesIQResult
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.utils.LiveChatUtil
import config.Config
import extensions.fromJsonOrNull
import extensions.isGreaterThan
import extensions.isNotNull
import extensions.isNull
import extensions.orDefault
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import livechat.settings.SettingsManager
import local.MessageSender
import mappers.MessageMapper
import mappers.toLocalEntities
import mappers.toMessage
import mappers.toMessageEntities
import mappers.toMessageEntity
import mappers.toMessages
import messages.MessagesRepository
import models.RemoteMessage
import remote.MessagesRemoteDataSource
import result.SalesIQResult
import result.toSalesIQResult
import scope.ScopeProvider
import store.ChatStore
import tracking.EventTracker
import ui.ChatPreferences

/**
 * Keeps no state of its own besides the lazily built collaborators and one progress flow, so every
 * caller of the shared instance sees the same progress map.
 */
class MessageRepositoryImpl private constructor(
    private val application: Application
) : MessagesRepository {

    /**
     * Each collaborator is wrapped in lazy, so nothing is constructed until a method first needs
     * it; lazy's default synchronized mode builds each one once, even under concurrent first use.
     */
    private val messageSenderLazy = lazy { MessageSender() }
    private val remoteDataSourceLazy = lazy { MessagesRemoteDataSource() }
    private val conversationDaoLazy = lazy { ConversationsLocalDataSource() }
    private val eventTrackerLazy = lazy { EventTracker() }
    /**
     * Config is created once, but its fields such as screenName, visitorId, senderId and zldt are
     * read at each call rather than copied here.
     */
    private val configLazy = lazy { Config.create(application) }
    /**
     * Maps a chatId to the upload progress entries of that chat's messages. The map is replaced as
     * a whole on every update, never mutated in place, so collectors receive a new value. Chats
     * with no entries are absent rather than mapped to an empty list.
     */
    private val progressFlowLazy = lazy {
        MutableStateFlow<HashMap<String, List<MessageProgress>>>(hashMapOf())
    }

    private fun getConfig() = configLazy.value

    private fun getEventTracker() = eventTrackerLazy.value

    private fun getConversationDao() = conversationDaoLazy.value

    private fun getGson() = AppModule.getGson()

    private fun getMessageSender() = messageSenderLazy.value

    private fun getRemoteDataSource() = remoteDataSourceLazy.value

    private fun getProgressFlowValue() = progressFlowLazy.value

    /**
     * Returns the application-wide scope; work launched in it is not tied to the calling
     * coroutine.
     */
    private fun getApplicationScope() = ScopeProvider.getApplicationScope()

    /**
     * Builds the missing-field part of an error text. It keeps only pairs whose value is null or
     * prints as empty, joins their labels with ", " and appends a period. Example: [(null,
     * "zldt"), ("", "screenName"), ("abc", "x")] gives "zldt, screenName."; when nothing is
     * missing the result is just ".".
     */
    private fun joinMissingFields(content: List<Pair<Any?, String>>): String {
        return StringBuilder().apply {
            append(
                content.filter {
                    it.first.isNull() ||
                            it.first.toString().isEmpty()
                }.joinToString(separator = ", ", transform = { it.second })
            )
            append('.')
        }.toString()
    }

    /**
     * Sends an exception event only when both the configured screen name and the throwable's
     * message are present. It returns the same throwable, so callers can build an error result in
     * one expression.
     */
    private suspend fun reportException(e: Throwable): Throwable {
        val config = getConfig()
        if (config.screenName.isNotNull() &&
            e.message.isNotNull()
        ) {
            getEventTracker().sendEvent(
                config.screenName!!,
                "type" to "exception",
                "message" to e.message!!
            )
        }
        return e
    }

    /**
     * Adds, replaces or removes one message's progress entry in a chat. It runs in the application
     * scope, so callers such as upload callbacks do not wait for it. A non-null progress creates
     * or replaces the entry, and null removes it. Example: chat "c" holds [m1:40]; (c, m1, 70)
     * gives [m1:70], and (c, m1, null) then leaves an empty list, so "c" is removed.
     */
    private fun updateMessageProgressSafe(
        chatId: String,
        messageId: String,
        progress: Int?
    ) {
        getApplicationScope().launch {
            val progressFlow = getProgressFlowValue()
            // first() on a StateFlow returns its current value at once; a mutable copy is edited
            // so the published map is never changed in place.
            val current = progressFlow.first().toMutableMap()

            // For a chat that already has entries, the message's old entry is removed and only
            // re-added with the new progress, so an updated entry moves to the end of the list and
            // a null progress deletes it.
            val listAtChatId = current[chatId]?.toMutableList()?.also { list ->
                val possibleMessageIndex = list.indexOfFirst { it.messageId == messageId }

                // When the message had no entry, a new MessageProgress is created only for a
                // non-null progress; a null progress for an unknown message leaves the list as it
                // was.
                val message = (if (possibleMessageIndex > -1) {
                    list.removeAt(possibleMessageIndex)
                        .let { messageProgressItem ->
                            progress?.let { messageProgressItem.copy(progress = it) }
                        }
                } else null) ?: progress?.let { MessageProgress(messageId, it) }

                message?.let { list.add(it) }
            }

            // A chat without a list gets a new single-entry list only when progress is non-null;
            // otherwise it stays absent.
            val updatedList = listAtChatId
                ?: if (progress.isNotNull()) mutableListOf(MessageProgress(messageId, progress!!)) else null

            // A chat without any pending progress is dropped from the map
            if (updatedList.isNullOrEmpty()) {
                current.remove(chatId)
            } else {
                current[chatId] = updatedList
            }

            // Assigning a new map emits it to collectors; StateFlow drops the emission when the
            // new map equals the current one.
            progressFlow.value = current as HashMap<String, List<MessageProgress>>
        }
    }

    /**
     * Records the newest synced message time on the conversation for syncMessages; a null time is
     * passed on unchanged.
     */
    private suspend fun updateConversationTime(
        chatId: String,
        messageTime: Long?
    ) {
        getConversationDao().updateLastMessageTime(chatId, messageTime)
    }


    /**
     * Wraps the store's observable list of all message entities so that each emitted list is
     * converted to Message objects when collected.
     */
    override suspend fun fetchChats(): SalesIQResult<Flow<List<Message>>> {
        val resultFetched = getMessageSender().observeAllMessages()

        return resultFetched.map { flow ->
            flow.map { it.toMessages(application, getGson()) }
        }
    }

    /**
     * Deletes every stored message of the chat and returns the store's result unchanged.
     */
    override suspend fun deleteConversation(chatId: String): SalesIQResult<Unit> {
        return getMessageSender().deleteMessages(chatId)
    }

    override suspend fun updateMessageStatus(
        chatId: String,
        messageId: String,
        status: Message.Status
    ): SalesIQResult<Unit> {
        return getMessageSender().updateStatus(chatId, messageId, status)
    }

    /**
     * One-shot read of all stored messages, converted to Message through the result's map.
     */
    override suspend fun loadAllMessages(): SalesIQResult<List<Message>> {
        val result = getMessageSender().getAllMessages()
        return result.map { it.toMessages(application, getGson()) }
    }

    /**
     * Not suspending: it only obtains the store's flow for the chat and message type, and
     * the conversion of each list happens lazily during collection.
     */
    override fun getMessagesLiveData(
        messageType: String?,
        chatId: String
    ): SalesIQResult<Flow<List<Message>>> {
        val result = getMessageSender().observeMessages(messageType, chatId)
        return result.map { flow ->
            flow.map { it.toMessages(application, getGson()) }
        }
    }

    override suspend fun markMessagesRead(
        chatId: String,
        messageId: String,
        readAll: Boolean?
    ): SalesIQResult<Unit> {
        return getMessageSender().markAsRead(chatId, messageId, readAll)
    }

    /**
     * messageType may be null; both go straight to the store, which decides how they select
     * messages.
     */
    override suspend fun fetchMessages(
        messageType: String?,
        chatId: String
    ): SalesIQResult<List<Message>> {
        val result = getMessageSender().getMessages(messageType, chatId)
        return result.map { it.toMessages(application, getGson()) }
    }

    /**
     * Proceeds only when a screen name is configured and read receipts are enabled. It calls the
     * remote read endpoint, then marks the local message read whatever the remote outcome, and
     * returns the remote response as a result. Otherwise it reports and returns an error, and a
     * missing screen name takes precedence over disabled receipts in the message.
     */
    override suspend fun readMessage(chatId: String, messageId: String): SalesIQResult<Unit> {
        val config = getConfig()
        val screenName = config.screenName
        val readReceiptEnabled = LiveChatUtil.isReadReceiptEnabled()
        if (screenName != null && readReceiptEnabled) {
            val apiResponse = getRemoteDataSource()
                .readMessage(screenName, chatId, messageId)

            getMessageSender().updateReadStatus(
                null,
                chatId,
                messageId,
                true
            )
            return apiResponse.asSalesIQResult()
        }
        val exception = if (screenName == null) {
            Throwable("Screen Name must not be Null for readMessage()")
        } else {
            Throwable("Message (ID - $messageId) cannot be read as the Read receipts feature was disabled")
        }
        return SalesIQResult.error(reportException(exception))
    }

    /**
     * The responded message is stored as its Gson JSON string.
     */
    override suspend fun updateRespondedMessage(
        chatId: String,
        messageId: String,
        respondedMessage: Message.RespondedMessage
    ): SalesIQResult<Unit> {
        return getMessageSender().updateRespondedMessage(
            chatId,
            messageId,
            getGson().toJson(respondedMessage)
        )
    }

    override suspend fun fetchMessagesByType(
        chatId: String?,
        messageId: String?,
        messageType: Message.MessageType
    ): SalesIQResult<Flow<List<Message>>> {
        val result = getMessageSender().observeMessagesByType(chatId, messageId, messageType)
        return result.map { flow ->
            flow.map { it.toMessages(application, getGson()) }
        }
    }

    /**
     * Delegates to the store's editMessage with chatId, messageId and the new text; the two
     * arguments between the ids are passed as null.
     */
    override suspend fun sendTextMessage(
        chatId: String,
        messageId: String,
        messageText: String?
    ): SalesIQResult<Unit> {
        return getMessageSender().editMessage(chatId, null, null, messageId, messageText)
    }

    /**
     * A null meta stays null instead of being serialized, so the store receives no JSON at all.
     */
    override suspend fun updateMessageMeta(
        chatId: String,
        messageId: String,
        meta: Message.Extras?
    ): SalesIQResult<Unit> {
        val metaJson = meta?.let { getGson().toJson(it) }
        return getMessageSender().updateMeta(chatId, messageId, metaJson)
    }

    /**
     * Sets one status on all messages of the given type in the chat with a single store call.
     */
    override suspend fun updateMessageState(
        chatId: String,
        type: Message.MessageType,
        status: Message.Status
    ): SalesIQResult<Unit> = getMessageSender().updateStatusByType(
        chatId,
        type,
        status
    )

    /**
     * Steps: return a reported error when no screen name is configured; on a first attempt insert
     * the local row; upload through the remote source; then record Sent or Failure on the row.
     * With isRetry true the existing row is reused and its status changes only after the response
     * arrives.
     */
    override suspend fun sendMessage(
        acknowledgementKey: String?,
        chatId: String,
        conversationId: String,
        messageId: String,
        message: String?,
        messageType: Message.MessageType,
        attachment: Message.Attachment?,
        meta: Message.Extras?,
        respondedMessage: Message.RespondedMessage?,
        files: List<File>?,
        isRetry: Boolean
    ): SalesIQResult<Unit> {
        val config = getConfig()
        val screenName = config.screenName
        // Upload callback: routes progress into the per-chat map under the message id the uploader
        // reports, which is why it takes its own id rather than capturing messageId.
        val onUploadProgress: (String, Int?) -> Unit = { progressMessageId, progress ->
            updateMessageProgressSafe(chatId, progressMessageId, progress)
        }
        if (screenName == null) {
            val errorResponse: SalesIQResponse<Unit> = SalesIQResponse.error(
                reportException(Throwable("screenName must not be null for sendMessage()"))
            )
            return errorResponse.asSalesIQResult()
        }

        // A retried message is already stored locally
        if (!isRetry) {
            // Messages with an attachment or files start as Uploading, or as Failure when
            // meta.localFileSize is at least 50000000; text-only messages start as Sending. Example: size
            // 50000000 gives Failure, 49999999 gives Uploading, and a null meta or size counts as
            // 0.
            val messageStatus = if (attachment.isNotNull() || !files.isNullOrEmpty()) {
                // Attachments of 50 MB or more are marked as failed
                if ((meta?.localFileSize).orDefault(0L) >= 50000000L) Message.Status.Failure
                else Message.Status.Uploading
            } else {
                Message.Status.Sending
            }
            // Inserting before the network call lets the message appear locally at once with its
            // provisional status.
            sendMessageInternal(
                acknowledgementKey,
                chatId,
                conversationId,
                messageId,
                message,
                messageType,
                messageStatus,
                attachment,
                meta,
                respondedMessage
            )
        }

        // The files to upload come from files when given, else from meta.localFilePath as a single
        // file; the file type falls back to Text when meta or its type is absent.
        val response = getRemoteDataSource().sendMessage(
            screenName,
            conversationId,
            messageId,
            config.visitorId,
            config.visitorName,
            message,
            respondedMessage?.let { getGson().toJson(it) },
            files ?: meta?.localFilePath?.let { listOf(File(it)) },
            attachment?.fileName,
            meta?.uploadFileType ?: UploadFileType.Text,
            attachment?.type,
            onUploadProgress
        )

        if (response.isSuccess) {
            // Only messages that had an attachment, files or a file path get their progress entry
            // cleared before being marked Sent.
            if ((attachment ?: files ?: meta?.localFilePath) != null) {
                updateMessageProgressSafe(chatId, messageId, null)
            }
            getMessageSender().updateStatus(chatId, messageId, Message.Status.Sent)
        }
        if (!response.isSuccess) {
            // When the response carries no error object, a placeholder with code -1 and the text
            // "Error is null" is used, so the steps below always have an error value to read.
            val error = response.error ?: SalesIQResponse.Error(
                errorResponse = SalesIQResponse.Error.ErrorResponse(
                    SalesIQResponse.Error.ErrorResponse.Error(-1, "Error is null")
                )
            )
            // A present error code is stored on the conversation before the message itself is
            // marked Failure.
            error.code?.let { getConversationDao().updateSendErrorCode(conversationId, it) }
            getMessageSender().updateStatus(chatId, messageId, Message.Status.Failure)
        }
        return response.asSalesIQResult()
    }

    override suspend fun deleteMessagesByType(
        chatId: String,
        messageType: Message.MessageType
    ): SalesIQResult<Unit> {
        return getMessageSender().deleteMessagesByType(chatId, messageType)
    }

    /**
     * For each message it reads the chat's last stored message and, when that message's server
     * time is set and not -1, copies it onto the entity; a given isRead sets isUnread to its
     * negation. Example: last stored serverTime 1234 means every entity in the batch gets 1234.
     * Each row is then written through updateMessage, and the method returns success.
     */
    override suspend fun updateMessages(
        messages: List<Message>,
        isRead: Boolean?
    ): SalesIQResult<Unit> {
        messages.toMessageEntities(
            getGson()
        ).forEach {
            var entity = it
            // Keeps the server time already stored for this chat
            val savedTime = getMessageSender().getLastMessage(entity.chatId).data?.time
            savedTime?.serverTime?.takeIf { serverTime -> serverTime != -1L }?.let { serverTime ->
                entity = entity.copy(time = entity.time.copy(serverTime = serverTime))
            }
            isRead?.let { isRead -> entity = entity.copy(isUnread = !isRead) }
            getMessageSender().updateMessage(
                entity,
                true
            )
        }

        return SalesIQResult.success(Unit)
    }


    /**
     * Converts the message to an entity and inserts it; phoneIsOnline is passed through to the
     * store unchanged.
     */
    override suspend fun saveMessage(
        message: Message,
        phoneIsOnline: Boolean
    ): SalesIQResult<Unit> {
        val entity = message.toMessageEntity(getGson())
        return getMessageSender().insertMessage(entity, phoneIsOnline)
    }

    override suspend fun clearAllMessages(): SalesIQResult<Unit> {
        return getMessageSender().deleteAllMessages()
    }

    /**
     * Gathers stored video, audio, file and image messages whose extras size is above zero and
     * deletes each one's local file. Ids whose file deletion returns false are collected, and the
     * list is handed to deleteMediaMessages with the chatId. Messages without a file path are
     * never added to that list.
     */
    override suspend fun deleteTemporaryFiles(
        chatId: String,
        screenName: String?
    ): SalesIQResult<Unit> {
        val messagesToDeleteFailed = ArrayList<String>()
        val temporaryMessages = getMessageSender().getMessagesByTypes(
            chatId,
            screenName,
            listOf(
                Message.MessageType.Video,
                Message.MessageType.Audio,
                Message.MessageType.File,
                Message.MessageType.Image
            )
        ).toMessages(
            application,
            getGson()
        ).filter { message -> message.extras.let { it != null && it.localFileSize > 0L } }

        temporaryMessages.forEach { message ->
            message.extras?.localFilePath?.let { path ->
                if (!(File(path).delete())) {
                    messagesToDeleteFailed.add(message.id)
                }
            }
        }

        return getMessageSender().deleteMediaMessages(chatId, messagesToDeleteFailed)
    }

    /**
     * Re-sends a stored message. It finds the row, sets Uploading when it has extras or Sending
     * otherwise, registers the job for media, and calls sendMessage with isRetry true so no second
     * row is inserted. It returns true when extras.localFileSize is at least 50000000 and false otherwise,
     * including when the lookup fails or the row has no conversationId. Thrown exceptions become
     * an error result through runCatching.
     */
    override suspend fun uploadFile(
        chatId: String,
        messageId: String
    ): SalesIQResult<Boolean> {
        var isFileSizeLimitExceeded = false
        return runCatching {
            val result = getMessageSender().findMessage(null, chatId, null, messageId = messageId)
            if (result.isSuccess) {
                val entity = result.data
                val hasMeta = entity?.extras.isNotNull()
                updateMessageStatus(
                    chatId,
                    messageId,
                    if (hasMeta) Message.Status.Uploading else Message.Status.Sending
                )
                // The job is stored under chatId + "_" + messageId, for example "c1_m9", and the
                // value is the Job of the current coroutine.
                if (hasMeta) {
                    // Registers the running job so that the upload can be cancelled
                    ChatPreferences.uploadJobs[chatId + "_" + messageId] = coroutineContext.job
                }
                if (entity.isNotNull() && entity?.conversationId.isNotNull()) {
                    val message = entity!!.toMessage(application, getGson())
                    if ((message.extras?.localFileSize).orDefault(0L) >= 50000000L) {
                        isFileSizeLimitExceeded = true
                    }
                    sendMessage(
                        message.acknowledgementKey,
                        chatId,
                        message.conversationId!!,
                        messageId,
                        message.message,
                        message.messageType,
                        message.attachment,
                        message.extras,
                        message.respondedMessage,
                        null,
                        true
                    )
                }
            }
            isFileSizeLimitExceeded
        }.toSalesIQResult()
    }

    /**
     * Takes the first emission of the inline-form flow, converts its first entity and copies that
     * message's info through a JSON round trip with isEditable set to false. The message is then
     * saved back as a Text message through insertOrUpdateMessage. An empty list saves nothing, and
     * the observe result is returned mapped to Unit.
     */
    override suspend fun syncInlineForm(screenName: String): SalesIQResult<Unit> {
        var inlineFormMessage: Message? = null
        val result = getMessageSender().observeMessagesByType(
            null,
            screenName,
            Message.MessageType.InlineForm
        )
        if (result.isSuccess) {
            val entities = result.data.firstOrNull()
            val info = entities?.let {
                if (it.isNotEmpty()) {
                    val entity = it.firstOrNull()
                    val message = entity?.toMessage(application, getGson())
                    inlineFormMessage = message
                    // The Gson round trip yields a separate Info object; when fromJsonOrNull gives
                    // null, the copy is skipped and the saved message gets a null info.
                    getGson().fromJsonOrNull(getGson().toJson(message?.info), Message.Info::class.java)
                } else null
            }?.copy(isEditable = false)

            inlineFormMessage?.let { message ->
                val entity = message.copy(messageType = Message.MessageType.Text, info = info)
                    .toMessageEntity(getGson())
                getMessageSender().insertOrUpdateMessage(entity)
            }
        }
        return result.map { Unit }
    }

    /**
     * Returns the chatId of the first stored message whose chat id is "temp_chid",
     * "trigger_temp_chid" or "proactive_chid", or null when none matches; exceptions from the
     * store become an error result.
     */
    override suspend fun getTempChatId(screenName: String): SalesIQResult<String?> {
        return runCatching {
            getMessageSender().getMessageList(screenName).firstOrNull {
                it.chatId == "temp_chid" ||
                        it.chatId == "trigger_temp_chid" ||
                        it.chatId == "proactive_chid"
            }?.chatId
        }.toSalesIQResult()
    }

    /**
     * Success only means the update was launched; the edit of the map happens later in the
     * application scope.
     */
    override fun updateMessageProgressAsync(
        chatId: String,
        messageId: String,
        progress: Int?
    ): SalesIQResult<Unit> = runCatching {
        updateMessageProgressSafe(chatId, messageId, progress)
    }.toSalesIQResult()

    /**
     * Deletes the message's local file, when its extras have a path, before deleting the row; the
     * outcome of the file deletion does not affect the returned result.
     */
    override suspend fun deleteMessage(
        chatId: String,
        messageId: String
    ): SalesIQResult<Unit> {
        val entity = getMessageSender().findMessage(null, chatId, null, messageId = messageId).data
        entity?.toMessage(application, getGson())?.extras?.localFilePath?.let { path ->
            File(path).delete()
        }
        return getMessageSender().deleteMessage(chatId, messageId)
    }

    /**
     * Chooses one of three requests: a reported error when the screen name is missing or empty, a
     * page by conversationId outside zldt mode, or a fetch by the configured zldt. The response is
     * stored locally and summarized as a ChatState.
     */
    override suspend fun syncMessages(
        acknowledgementKey: String?,
        conversationId: String?,
        chatId: String,
        uniqueId: String?,
        fromTime: Long?,
        toTime: Long?,
        isZldt: Boolean,
        fromBottom: Boolean,
        isRecursive: Boolean
    ): SalesIQResult<ChatState> {
        val screenName = getConfig().screenName
        var lastMessageTime: Long? = null
        // A stored last message time is read only for bottom loads outside zldt mode; null here
        // means nothing was synced before, and that later decides between reloading and trimming.
        if (fromBottom && !isZldt) {
            lastMessageTime = getConversationDao().getLastMessageTime(chatId).data
        }
        // Maximum number of messages requested at once
        val limit = 99

        val response: SalesIQResponse<List<RemoteMessage>> = if (screenName.isNullOrEmpty()) {
            // The error lists screenName, preceded by zldt when zldt mode is requested and none is
            // configured. Example: isZldt true, no zldt and no screen name give "...: zldt,
            // screenName."
            val missingFields = arrayListOf<Pair<Any?, String>>().apply {
                if (isZldt && getConfig().zldt.isNull()) {
                    add(Pair(null, "zldt"))
                }
                add(Pair(screenName, "screenName"))
            }
            SalesIQResponse.error(
                reportException(
                    Throwable(
                        StringBuilder()
                            .append("The following variable(s) must not be null for /messages (GET): ")
                            .append(joinMissingFields(missingFields))
                            .toString()
                    )
                )
            )
        } else if (!isZldt) {
            // The stored last time overrides fromTime as the lower bound, and the direction is
            // "bottom" only for bottom loads; without a conversationId a reported error is
            // returned instead.
            conversationId?.let {
                getRemoteDataSource().getMessages(
                    screenName,
                    it,
                    limit,
                    lastMessageTime ?: fromTime,
                    toTime,
                    if (fromBottom) "bottom" else null
                )
            } ?: SalesIQResponse.error(
                reportException(
                    Throwable(
                        "The following variable(s) must not be null for /messages (GET): " +
                                joinMissingFields(arrayListOf<Pair<Any?, String>>().apply {
                                    add(Pair(null, "conversationId"))
                                })
                    )
                )
            )
        } else {
            // In zldt mode only the configured zldt value is sent; conversationId, times and the
            // limit play no part in the request.
            getConfig().zldt?.let {
                getRemoteDataSource().getMessagesByZldt(screenName, it)
            } ?: SalesIQResponse.error(
                reportException(
                    Throwable(
                        "The following variable(s) must not be null for /messages (GET): " +
                                joinMissingFields(arrayListOf<Pair<Any?, String>>().apply {
                                    add(Pair(null, "zldt"))
                                })
                    )
                )
            )
        }

        // On success, remote messages become local entities carrying the acknowledgement key, ids
        // and the configured senderId, and they are inserted. For unbounded paged loads (not zldt,
        // no toTime), the conversation time becomes the time of the last received message.
        if (response.isSuccess) {
            val entities = response.data?.toLocalEntities(
                application,
                acknowledgementKey,
                conversationId,
                chatId,
                uniqueId,
                getConfig().senderId,
                getGson()
            )
            if (entities != null) {
                getMessageSender().insertMessages(entities)
                if (!isZldt && toTime == null) {
                    updateConversationTime(chatId, response.data?.lastOrNull()?.time)
                    // On a first bottom load where more pages exist: if messages had been synced
                    // before, the stored time and messages are cleared and the sync runs once more
                    // with no time bounds and isRecursive true, which stops further recursion.
                    // Otherwise stored messages are trimmed against the first received message's
                    // time. The recursive call's result is not returned.
                    if (!isRecursive && fromBottom && response.hasMore) {
                        if (!lastMessageTime.isNull()) {
                            // The stored messages are outdated: reload them from the latest page
                            getConversationDao().updateLastMessageTime(chatId, null)
                            getMessageSender().clearMessages(chatId)
                            syncMessages(
                                acknowledgementKey,
                                conversationId,
                                chatId,
                                uniqueId,
                                null,
                                null,
                                isZldt,
                                true,
                                true
                            )
                        } else {
                            response.data?.firstOrNull()?.let { firstMessage ->
                                getMessageSender().trimMessages(chatId, firstMessage.time)
                            }
                        }
                    }
                }
            }
        }

        // ChatState carries hasMore plus a flag that is true only for a bottom load with no time
        // bounds, no previously stored time, no further pages and at most limit messages. Example:
        // a fresh chat returning 20 messages with hasMore false gives true; with hasMore true it
        // gives false.
        return response.copy(
            data = ChatState(
                response.hasMore,
                fromBottom && fromTime.isNull() && toTime.isNull() && lastMessageTime == null &&
                        !response.hasMore && response.data != null && response.data!!.size <= limit
            )
        ).asSalesIQResult()
    }

    /**
     * Maps the shared progress flow to this chat's list; the flow emits null while the chat has no
     * entries.
     */
    override fun getMessageProgress(chatId: String): SalesIQResult<Flow<List<MessageProgress>?>> {
        return runCatching {
            getProgressFlowValue().map { it[chatId] }
        }.toSalesIQResult()
    }

    override suspend fun hasMessagesOfType(
        chatId: String,
        messageType: Message.MessageType
    ): SalesIQResult<Boolean> {
        val result = getMessageSender()
            .getMessagesCount(chatId, messageType)
        // True when the stored count of that type in the chat is greater than 0.
        return result.map { it.isGreaterThan(0) }
    }

    override suspend fun getMessage(
        screenName: String?,
        messageId: String?,
        fetchTop: Message.Position
    ): SalesIQResult<Message?> {
        // Position Top asks the store for the top message; every other position passes false.
        val result = getMessageSender()
            .getMessageAt(screenName, messageId, fetchTop == Message.Position.Top)
        return result.map {
            it?.toMessage(application, getGson())
        }
    }

    /**
     * The acknowledgement key takes precedence: chatId is used only when the key is null, and both
     * null give a reported error. sent true selects the last sent message, while null or false
     * select the last message of any kind.
     */
    override suspend fun getLastMessage(
        acknowledgementKey: String?,
        chatId: String?,
        sent: Boolean?
    ): SalesIQResult<Message?> {
        val result: SalesIQResult<MessageEntity?> =
            if (acknowledgementKey == null) {
                if (chatId == null) {
                    return SalesIQResult.error(
                        reportException(
                            Throwable("Both acknowledgement key and chat Id cannot be null for getLastMessage()")
                        )
                    )
                }
                if (sent == true) {
                    getMessageSender().getLastSentMessage(chatId)
                } else {
                    getMessageSender().getLastMessage(chatId)
                }
            } else {
                if (sent == true) {
                    getMessageSender().getLastSentMessageByAcknowledgementKey(acknowledgementKey)
                } else {
                    getMessageSender().getLastMessageByAcknowledgementKey(acknowledgementKey)
                }
            }

        return result.map {
            it?.toMessage(application, getGson())
        }
    }

    /**
     * Builds a new row in which messageId and clientMessageId are both the client id. Text is
     * wrapped in a JSON object, so "hi" becomes {"text":"hi"}. The client time is the id parsed as
     * a Long when numeric, otherwise ChatStore's server time. The status is stored as the enum
     * ordinal, so reordering Message.Status changes the meaning of stored rows.
     */
    private suspend fun sendMessageInternal(
        acknowledgementKey: String?,
        chatId: String,
        conversationId: String,
        clientMessageId: String,
        messageText: String?,
        messageType: Message.MessageType,
        messageStatus: Message.Status,
        attachment: Message.Attachment?,
        meta: Message.Extras?,
        respondedMessage: Message.RespondedMessage?
    ) {
        val entity = MessageEntity(
            acknowledgementKey = acknowledgementKey,
            conversationId = conversationId,
            chatId = chatId,
            messageType = messageType.stringValue,
            status = messageStatus.ordinal,
            messageId = clientMessageId,
            clientMessageId = clientMessageId,
            message = messageText?.let { JsonObject().apply { addProperty("text", it) }.toString() },
            senderId = getConfig().senderId,
            senderDisplayName = getConfig().senderDisplayName,
            attachment = attachment?.let { getGson().toJson(it) },
            respondedMessage = respondedMessage?.let { getGson().toJson(it) },
            extras = meta?.let { getGson().toJson(it) },
            time = MessageEntity.Timestamps(
                clientTime = clientMessageId.toLongOrNull() ?: ChatStore.getServerTime()
            )
        )
        getMessageSender().insertMessage(entity, true)
    }

    /**
     * Fetched through SettingsManager.getInstance on first access; lazy with an initializer is
     * synchronized, so one instance is kept per repository.
     */
    private val settings: SettingsManager by lazy(SettingsProvider)

    private val conversationsLocalDataSource: ConversationsLocalDataSource by lazy(ConversationDaoProvider)

    private object SettingsProvider : () -> SettingsManager {
        override fun invoke(): SettingsManager = SettingsManager.getInstance()
    }

    private object ConversationDaoProvider : () -> ConversationsLocalDataSource {
        override fun invoke(): ConversationsLocalDataSource = ConversationsLocalDataSource.getInstance()
    }

    private object MessageSenderProvider : () -> MessageSender {
        override fun invoke(): MessageSender = MessageSender.getInstance()
    }

    private object AnalyticsProvider : () -> EventTracker {
        override fun invoke(): EventTracker = EventTracker.getInstance()
    }

    // Creates the state flow holding cached messages per key
    private object CacheHolderProvider : () -> MutableStateFlow<HashMap<String, List<MessageEntity>>> {
        /**
         * Each call starts from a new empty map, so separate holders never share entries.
         */
        override fun invoke(): MutableStateFlow<HashMap<String, List<MessageEntity>>> = MutableStateFlow(HashMap())
    }

    private object MessageIdSelector : (Pair<*, String>) -> CharSequence {
        /**
         * Returns the second element of the pair, whatever its first element is.
         */
        override fun invoke(it: Pair<*, String>): CharSequence = it.second
    }

    // Emits the list stored under the key, or an empty list when there is none
    class MessagesByKey(
        private val upstream: Flow<HashMap<String, List<MessageEntity>>>,
        private val flowbusKey: String
    ) : Flow<List<MessageEntity>> {
        override suspend fun collect(collector: FlowCollector<List<MessageEntity>>) {
            upstream.collect(Collector(collector, flowbusKey))
        }

        class Collector(
            private val collector: FlowCollector<List<MessageEntity>>,
            private val flowbusKey: String
        ) : FlowCollector<HashMap<String, List<MessageEntity>>> {
            override suspend fun emit(value: HashMap<String, List<MessageEntity>>) {
                // A missing key yields an empty list, so downstream always receives a non-null
                // list; for example, a map holding only "a" sent to a collector keyed "b" produces
                // an empty list.
                val messages = value[flowbusKey] ?: emptyList()
                collector.emit(messages)
            }
        }
    }

    // Maps each emitted list of stored messages to messages
    class MappedMessages(
        private val upstream: Flow<List<MessageEntity>>,
        private val repository: MessageRepositoryImpl
    ) : Flow<List<Message>> {
        override suspend fun collect(collector: FlowCollector<List<Message>>) {
            upstream.collect(Collector(collector, repository))
        }

        class Collector(
            private val downstream: FlowCollector<List<Message>>,
            private val repository: MessageRepositoryImpl
        ) : FlowCollector<List<MessageEntity>> {
            override suspend fun emit(value: List<MessageEntity>) {
                // Reading repository.settings and conversationsLocalDataSource here is what first
                // triggers their lazy lookups.
                val mappedMessages = MessageMapper.toMessages(value, repository.settings, repository.conversationsLocalDataSource)
                downstream.emit(mappedMessages)
            }
        }
    }

    /**
     * Maps each list the same way as MappedMessages, through MessageMapper.toMessages with the
     * repository's settings and conversations data source.
     */
    class MappedMessagesSecond(
        private val upstream: Flow<List<MessageEntity>>,
        private val repository: MessageRepositoryImpl
    ) : Flow<List<Message>> {
        override suspend fun collect(collector: FlowCollector<List<Message>>) {
            upstream.collect(Collector(collector, repository))
        }

        class Collector(
            private val downstream: FlowCollector<List<Message>>,
            private val repository: MessageRepositoryImpl
        ) : FlowCollector<List<MessageEntity>> {
            override suspend fun emit(value: List<MessageEntity>) {
                val mappedMessages = MessageMapper.toMessages(value, repository.settings, repository.conversationsLocalDataSource)
                downstream.emit(mappedMessages)
            }
        }
    }

    /**
     * Same entity-to-message mapping as MappedMessages and MappedMessagesSecond, and each emitted
     * list produces exactly one list downstream.
     */
    class MappedMessagesThird(
        private val upstream: Flow<List<MessageEntity>>,
        private val repository: MessageRepositoryImpl
    ) : Flow<List<Message>> {
        override suspend fun collect(collector: FlowCollector<List<Message>>) {
            upstream.collect(Collector(collector, repository))
        }

        class Collector(
            private val downstream: FlowCollector<List<Message>>,
            private val repository: MessageRepositoryImpl
        ) : FlowCollector<List<MessageEntity>> {
            override suspend fun emit(value: List<MessageEntity>) {
                val mappedMessages = MessageMapper.toMessages(value, repository.settings, repository.conversationsLocalDataSource)
                // Emission is sequential, because the upstream emit suspends until this downstream
                // emit returns.
                downstream.emit(mappedMessages)
            }
        }
    }

    companion object {
        private var INSTANCE: MessageRepositoryImpl? = null
        private val lock = Any()

        /**
         * Returns the stored instance when one exists; otherwise it creates one inside the lock
         * and stores it. Once an instance exists, the application passed to later calls is not
         * used.
         */
        fun getInstance(application: Application): MessageRepositoryImpl {
            return INSTANCE ?: synchronized(lock) {
                MessageRepositoryImpl(application)
                    .also {
                        INSTANCE = it
                    }
            }
        }
    }
}
