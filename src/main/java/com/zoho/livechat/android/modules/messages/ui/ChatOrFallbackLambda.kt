/*
 * Finds this fragment's chat by the getTypingStatus value and returns ChatFragment.getChat's
 * result when that lookup gives null.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 *  Part of [ChatFragment] class.
 *  Suspend method that retrieves chat object based on current chat id, falling back to [ChatFragment.getChat].
 */
internal suspend fun ChatFragment.ChatOrFallbackLambda(): SalesIQChat? {
    val loadById = LiveChatUtil.getChat(ChatFragment.getTypingStatus(this))
    return loadById ?: ChatFragment.getChat(this)
}
