/*
 * Looks up a chat by the given chat id, passing it straight to LiveChatUtil.getChat and returning
 * its result unchanged.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 *  Part of [ChatFragment] class.
 *  Suspend method that retrieves chat object based on the given chat id and returns it.
 */
internal suspend fun ChatFragment.fetchChatById(chatId: String): SalesIQChat? {
    return LiveChatUtil.getChat(chatId)
}
