/*
 * Checks whether this fragment's chat can still be found and, if not, tells the user and closes
 * the screen. The lookup runs on the Dispatchers.IO and tries the conversation-id route
 * before the chat-id route. Only when both lookups come back empty does it build the dialog on the
 * calling context.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import com.zoho.livechat.android.R.string as LiveChatStrings
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import livechat.util.ConnectivityChecker

/**
 * Part of [ChatFragment] class.
 * Suspended method that locates the current chat and, if it is unavailable,
 * opens an AlertDialog box that finishes the activity when closed.
 */
internal suspend fun ChatFragment.closeIfChatUnavailable() {
    // The value from getConversationId is tried as a conversation id first, and getChatId's value
    // is only used when that lookup returns null.
    val chat: SalesIQChat? = withContext(Dispatchers.IO) {
        val fromConv = LiveChatUtil.getChatFromConvID(ChatFragment.getConversationId(this@closeIfChatUnavailable))
        if (fromConv != null) return@withContext fromConv
        LiveChatUtil.getChat(ChatFragment.getChatId(this@closeIfChatUnavailable))
    }
    // A chat found by either lookup means nothing is shown.
    if (ConnectivityChecker.isNull(chat)) {
        val dialogTitle = getString(LiveChatStrings.conversation_unavailable)
        val okButtonString = getString(LiveChatStrings.common_okay)
        // The keyboard is hidden before the dialog opens, and only when the fragment still has a
        // view.
        if (ConnectivityChecker.isNotNull(view)) LiveChatUtil.hideKeyboard(view)
        // Both the OK button and dismissal finish the activity, so the user cannot stay on a
        // missing conversation.
        ChatFragment.showDialog(
            this,
            dialogTitle,
            okButtonString,
            { _: DialogInterface?, _: Int -> activity?.finish() },
            { _: DialogInterface? -> activity?.finish() }
        )
    }
}
