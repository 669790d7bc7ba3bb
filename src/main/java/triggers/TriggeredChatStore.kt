/*
 * The triggered chat that waits for its bot, if any.
 */
package triggers

import com.zoho.livechat.android.modules.conversations.data.local.TriggeredChatData

object TriggeredChatStore {
    @Volatile
    var pendingTriggeredChat: TriggeredChatData? = null
}
