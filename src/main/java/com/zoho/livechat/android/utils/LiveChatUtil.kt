/*
 * Helpers the chat screen shares: conversation lookups in the local store, the current chat, the
 * settings switches, logging, the keyboard, links and HTML text.
 */
package com.zoho.livechat.android.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import livechat.settings.SettingsManager

object LiveChatUtil {
    private const val TAG = "LiveChat"

    private val settings: SettingsManager
        get() = SettingsManager.getInstance()

    @JvmStatic
    suspend fun getChat(chatId: String?): SalesIQChat? =
        chatId?.let { ConversationsLocalDataSource.getInstance().getChat(it) }

    @JvmStatic
    suspend fun getChatFromConvID(conversationId: String?): SalesIQChat? =
        conversationId?.let { ConversationsLocalDataSource.getInstance().getChatByConversationId(it) }

    @JvmStatic
    fun setCurrentChatID(chatId: String?) = settings.put(SettingsManager.CURRENT_CHAT_ID, chatId)

    @JvmStatic
    fun isReadReceiptEnabled(): Boolean = settings.getBoolean(SettingsManager.READ_RECEIPT, true)

    @JvmStatic
    fun isFormContextStarted(): Boolean = settings.getBoolean(SettingsManager.FORM_CONTEXT_STARTED, false)

    /** The waiting time, in seconds, that the embed allows before the visitor is told to wait. */
    @JvmStatic
    fun getEmbedWaitingTime(): Long = settings.getLong(SettingsManager.EMBED_WAITING_TIME, 0L)

    @JvmStatic
    fun getGoogleTranslateConsentPolicyUrl(): String? = settings.getString(SettingsManager.TRANSLATE_POLICY_URL)

    @JvmStatic
    fun getGoogleTranslateConsentConfig(): Int = settings.getInt(SettingsManager.TRANSLATE_CONSENT_CONFIG, 0)

    @JvmStatic
    fun log(message: String?) {
        Log.d(TAG, message ?: "null")
    }

    @JvmStatic
    fun log(throwable: Throwable?) {
        Log.e(TAG, throwable?.message, throwable)
    }

    @JvmStatic
    fun getString(value: Any?): String = value?.toString() ?: ""

    @JvmStatic
    fun hideKeyboard(view: View?) {
        view ?: return
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Opens the link in the app that handles it, started from the shown activity when there is one. */
    @JvmStatic
    fun openUrl(url: String?) {
        url ?: return
        val manager = ZohoLiveChat.getApplicationManager()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val context: Context = manager?.currentActivity ?: manager?.application?.also { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) } ?: return
        runCatching { context.startActivity(intent) }.onFailure { log(it) }
    }

    @JvmStatic
    fun unescapeHtml(text: String?): String = Html.fromHtml(text ?: "", Html.FROM_HTML_MODE_LEGACY).toString()
}
