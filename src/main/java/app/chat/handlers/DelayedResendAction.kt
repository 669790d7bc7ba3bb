/*
 * After a two-second wait, resends the given message (the cancelled resend job's) only when the
 * connectivity check allows it.
 */
package app.chat.handlers

import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import kotlinx.coroutines.delay
import livechat.util.ConnectivityChecker

internal class DelayedResendAction(private val manager: MessageSyncManager, private val message: MessageEntity) {

    suspend fun run() {
        delay(2000)
        if (ConnectivityChecker.canSend(message)) {
            manager.messageSender.send(message)
        }
    }
}
