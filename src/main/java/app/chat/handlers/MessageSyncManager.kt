/*
 * Takes the message tables that reach a chat (incoming payloads, parsed by parser.JsonParser) and
 * stores them as messages. Every table is first saved to ChatStore. A bot message is shown as
 * typing and sent on after its typing delay (PendingMessageSender); any other message is stored at
 * once. The conversation's message count follows, and a run that is cancelled is processed once
 * more (CancelRetryAction). Only one run is active at a time.
 */
package app.chat.handlers

import android.content.Context
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import fi.toMessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import local.MessageSender
import scope.ScopeProvider
import java.util.Hashtable
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

class MessageSyncManager(
    val owner: Context,
    val conversationDao: ConversationsLocalDataSource = ConversationsLocalDataSource.getInstance(),
    val messageSender: MessageSender = MessageSender.getInstance(),
    private val scope: CoroutineScope = ScopeProvider.getApplicationScope()
) {
    /** The bot message waiting to be sent on; null once it was. */
    @Volatile
    var pendingMessage: com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity? = null

    /** The newest bot message's resend job. */
    @Volatile
    var syncJob: Job? = null

    /** The run now processing tables. */
    @Volatile
    var processJob: Job? = null
        private set

    /**
     * Stores messages for chatId, then calls callback. messageId, when given, names the first
     * table's message; other tables carry their own "message_id". A new run cancels the one
     * before it when forceSync; otherwise (and for a retry) the tables are processed after it.
     */
    fun processMessages(
        messages: List<Hashtable<String, Any>>,
        messageId: String?,
        chatId: String?,
        forceSync: Boolean,
        isRetry: Boolean,
        callback: Function0<Unit>
    ): Job {
        val previous = processJob
        // a retry never cancels the run that replaced the cancelled one; it waits for it
        val cancelPrevious = forceSync && !isRetry
        if (cancelPrevious) previous?.cancel()
        val chatRef = Ref.ObjectRef<String>().apply { element = chatId }
        val callbackRef = Ref.ObjectRef<Function0<Unit>>().apply { element = callback }
        val count = Ref.IntRef()
        // ATOMIC: a run cancelled before it starts still reaches its catch, so its batch is retried
        return scope.launch(start = CoroutineStart.ATOMIC) {
            if (!cancelPrevious) previous?.join()
            try {
                count.element = chatId?.let { conversationDao.getChat(it)?.messageCount } ?: 0
                messages.forEachIndexed { index, table ->
                    PersistTableAction(table).run()
                    val id = (if (index == 0) messageId else null) ?: table["message_id"]?.toString() ?: return@forEachIndexed
                    if (table["is_bot"] == true) {
                        PendingMessageSender(table, id, this@MessageSyncManager).run(scope)
                    } else {
                        table.toMessageEntity(id)?.let { messageSender.send(it) }
                    }
                }
                // a retried batch was counted when its run was cancelled (CancelRetryAction)
                if (!isRetry) chatId?.let { conversationDao.updateConversation(it, (conversationDao.getChat(it)?.messageCount ?: 0) + messages.size) }
                callback.invoke()
            } catch (error: Throwable) {
                // a retried run is not retried again
                if (!isRetry) withContext(NonCancellable) {
                    CancelRetryAction(error, chatRef, this@MessageSyncManager, messages, messageId, forceSync, callbackRef, count).run()
                }
            }
        }.also { processJob = it }
    }
}
