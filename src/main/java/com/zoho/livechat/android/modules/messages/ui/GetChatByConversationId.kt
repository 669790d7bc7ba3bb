/*
 * Looks up a chat by the given conversation id through LiveChatUtil.getChatFromConvID and returns
 * its result unchanged, including null.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 *  Part of [ChatFragment] class.
 *  Suspend method that retrieves chat object based on the given conversation id and returns it.
 */
internal suspend fun ChatFragment.getChatByConversationId(convId: String): SalesIQChat? {
    return LiveChatUtil.getChatFromConvID(convId)
}
