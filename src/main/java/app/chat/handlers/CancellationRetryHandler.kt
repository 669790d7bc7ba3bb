/*
 * Runs when a bot message's resend job ends. When the job was cancelled before it sent its
 * message, that message, no longer typing, is sent on after a short wait (DelayedResendAction);
 * the manager's pending message may by then be a newer answer's.
 */
package app.chat.handlers

import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

internal class CancellationRetryHandler(
    private val scope: CoroutineScope,
    private val manager: MessageSyncManager,
    private val message: MessageEntity
) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        if (cause is CancellationException && manager.pendingMessage != null) {
            scope.launch { DelayedResendAction(manager, message.copy(isTyping = false)).run() }
        }
    }
}
