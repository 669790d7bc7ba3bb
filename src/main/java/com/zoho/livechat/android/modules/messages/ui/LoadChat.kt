/*
 * Looks up the chat using the id that ChatFragment.getChatId gives for this fragment, and
 * returns null when LiveChatUtil finds none.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 *  Part of [ChatFragment] class.
 *  Suspend method which retrieves chat object based on current chat id and returns it.
 */
internal suspend fun ChatFragment.loadChat(): SalesIQChat? {
    return LiveChatUtil.getChat(ChatFragment.getChatId(this))
}
