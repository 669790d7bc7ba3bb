/*
 * Reacts to a failed message-processing run, but only when the error is a CancellationException;
 * all other errors are ignored. It first updates the conversation's message count when a chat id
 * is known, then reprocesses the same batch with the fifth argument set to true.
 */
package app.chat.handlers

import java.util.Hashtable
import java.util.concurrent.CancellationException
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

internal class CancelRetryAction(private val error: Throwable, private val chatIdRef: Ref.ObjectRef<String>, private val manager: MessageSyncManager, private val messages: List<Hashtable<String, Any>>, private val messageId: String?, private val forceSync: Boolean, private val callback: Ref.ObjectRef<Function0<Unit>>, private val count: Ref.IntRef) {

    suspend fun run() {
        when (error) {
            is CancellationException -> {
                chatIdRef.element?.let { chatId ->
                    manager.conversationDao.updateConversation(chatId, messageCount = count.element + messages.size)
                }
                manager.processMessages(messages, messageId, chatIdRef.element, forceSync, true, callback.element)
            }
        }
    }
}
