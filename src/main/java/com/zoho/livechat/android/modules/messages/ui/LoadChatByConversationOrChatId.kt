/*
 * Finds this fragment's chat by the getConversationId value used as a conversation id, and falls back
 * to the getChatId value used as a chat id.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 *  Part of [ChatFragment] class.
 *  Suspend method that retrieves chat object based on current conversation id or chat id and returns it.
 */
internal suspend fun ChatFragment.loadChatByConversationOrChatId(): SalesIQChat? {
    val chatByConversationId = LiveChatUtil.getChatFromConvID(ChatFragment.getConversationId(this))
    return chatByConversationId ?: LiveChatUtil.getChat(ChatFragment.getChatId(this))
}
