/*
 * Tells the server whether the visitor allows their chat to be translated into lang.
 */
package requests

import com.google.gson.JsonObject
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.launch
import livechat.settings.SettingsManager
import remote.MessagesRemoteDataSource
import scope.ScopeProvider

class TranslationConsentRequest(private val visitorId: String?, private val lang: String?, private val allow: Boolean) {
    /** Sent in the application scope; a failure is logged. */
    fun send() {
        val screenName = SettingsManager.getInstance().getString(SettingsManager.SCREEN_NAME) ?: return
        val body = JsonObject().apply {
            addProperty("visitor_id", visitorId)
            addProperty("lang", lang)
            addProperty("allow", allow)
        }
        ScopeProvider.getApplicationScope().launch {
            val response = MessagesRemoteDataSource().post<Unit>(screenName, "translation_consent", body, Unit::class.java)
            if (!response.isSuccess) LiveChatUtil.log(response.error?.message)
        }
    }
}
