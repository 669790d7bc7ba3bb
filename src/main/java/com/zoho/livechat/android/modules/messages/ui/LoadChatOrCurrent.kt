/*
 * Finds this fragment's chat by the getChatId value and returns ChatFragment.getChat's
 * result when that lookup gives null.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 *  Part of [ChatFragment] class.
 *  Suspend method that retrieves chat object based on current chat id, falling back to [ChatFragment.getChat].
 */
internal suspend fun ChatFragment.loadChatOrCurrent(): SalesIQChat? {
    val loadById = LiveChatUtil.getChat(ChatFragment.getChatId(this))
    return loadById ?: ChatFragment.getChat(this)
}
