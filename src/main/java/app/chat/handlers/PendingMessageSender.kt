/*
 * Turns a received data table into a message entity flagged as typing and sends it at once. It
 * then schedules a delayed resend as the manager's single sync job and attaches a completion
 * handler to that job.
 */
package app.chat.handlers

import fi.toMessageEntity
import chat.Message.Meta
import java.util.Hashtable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import livechat.util.ComponentLocator

internal class PendingMessageSender(private val data: Hashtable<String, Any>?, private val messageId: String?, private val manager: MessageSyncManager) {

    suspend fun run(scope: CoroutineScope) {
        // Nothing is sent or scheduled when the table or id is null, or when the conversion yields
        // null.
        val message = if (data != null && messageId != null) {
            data.toMessageEntity(messageId)?.let { entity ->
                entity.copy(isTyping = true)
            }
        } else null

        message?.let { pendingMessage ->
            manager.messageSender.send(pendingMessage)
            // The delay is configured in seconds
            val typingDelay = ComponentLocator.parse(manager.owner, pendingMessage.meta, Meta::class.java)?.typingDelay ?: 3L
            // A typingDelay of 3 gives 3000 ms, and the same 3000 ms results when no Meta or delay
            // can be read.
            val delayMs = typingDelay * 1000
            // Any earlier sync job is cancelled first, so each manager keeps only the newest
            // resend job.
            manager.syncJob?.cancel()
            // ATOMIC: a job cancelled before it starts still takes the pending message, so its
            // completion handler sends this answer on
            manager.syncJob = scope.launch(start = CoroutineStart.ATOMIC) { DelayedResendTask(delayMs, manager, pendingMessage).run() }
            manager.syncJob?.invokeOnCompletion(CancellationRetryHandler(scope, manager, pendingMessage))
        }
    }
}
