/*
 * Ends a chat's end-timer on the server.
 */
package com.zoho.livechat.android.provider

import com.google.gson.JsonObject
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.launch
import livechat.settings.SettingsManager
import remote.MessagesRemoteDataSource
import scope.ScopeProvider

object TimerModel {
    /** Sent in the application scope; a failure is logged. */
    @JvmStatic
    fun endChatTimerAsync(chatId: String) {
        val screenName = SettingsManager.getInstance().getString(SettingsManager.SCREEN_NAME) ?: return
        ScopeProvider.getApplicationScope().launch {
            val response = MessagesRemoteDataSource().post<Unit>(screenName, "chats/$chatId/end_timer", JsonObject(), Unit::class.java)
            if (!response.isSuccess) LiveChatUtil.log(response.error?.message)
        }
    }
}
