/*
 * After a two-second wait, resends the manager's current pending message only when the
 * connectivity check allows it.
 */
package app.chat.handlers

import kotlinx.coroutines.delay
import livechat.util.ConnectivityChecker

internal class DelayedResendAction(private val manager: MessageSyncManager) {

    suspend fun run() {
        delay(2000)
        if (ConnectivityChecker.canSend(manager.pendingMessage)) {
            manager.messageSender.send(manager.pendingMessage!!)
        }
    }
}
