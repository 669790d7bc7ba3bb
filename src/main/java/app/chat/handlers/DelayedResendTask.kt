/*
 * The resend job of a bot message: after the typing delay the message, no longer typing, is sent
 * on as the manager's pending message, which is then cleared.
 */
package app.chat.handlers

import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import kotlinx.coroutines.delay

internal class DelayedResendTask(private val delayMs: Long, private val manager: MessageSyncManager, private val message: MessageEntity) {

    suspend fun run() {
        manager.pendingMessage = message.copy(isTyping = false)
        delay(delayMs)
        manager.pendingMessage?.let { manager.messageSender.send(it) }
        manager.pendingMessage = null
    }
}
