/*
 * Finds this fragment's chat by the getChatTitle value used as a conversation id, and falls back
 * to the getTypingStatus value used as a chat id.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 *  Part of [ChatFragment] class.
 *  Suspend method that retrieves chat object based on current conversation id or chat id and returns it.
 */
internal suspend fun ChatFragment.ChatFromConvIdLambda(): SalesIQChat? {
    val chatById = LiveChatUtil.getChatFromConvID(ChatFragment.getChatTitle(this))
    return chatById ?: LiveChatUtil.getChat(ChatFragment.getTypingStatus(this))
}
