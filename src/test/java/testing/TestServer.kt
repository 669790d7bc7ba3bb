/*
 * The chat server's stand-in, started once on a free port of this machine, and the settings that
 * point the library at it.
 */
package testing

import android.os.Looper
import com.zoho.livechat.android.provider.MobilistenInitProvider
import livechat.settings.SettingsManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import stubs.ChatServer

object TestServer {
    val server = ChatServer()
    val port: Int = server.start(0).also { System.setProperty("livechat.baseUrl", "http://127.0.0.1:$it/") }

    /** Screen acme and visitor v1, unless a test says otherwise. */
    fun configure(screenName: String? = "acme", visitorId: String? = "v1") {
        port
        // the manifest's provider, as Android starts it with the app
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        SettingsManager.getInstance().put(SettingsManager.SCREEN_NAME, screenName)
        SettingsManager.getInstance().put(SettingsManager.VISITOR_ID, visitorId)
        SettingsManager.getInstance().put(SettingsManager.VISITOR_NAME, "Visitor")
    }
}

/** A message posted straight to visitor v1's conversation by sender v2, as another device of the chat would. */
fun postToServer(conversationId: String, messageId: String, text: String) {
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("message_id", messageId).addFormDataPart("message", text).addFormDataPart("visitor_id", "v2").build()
    val request = Request.Builder().url("http://127.0.0.1:${TestServer.port}/acme/conversations/$conversationId/messages")
        .header("X-Visitor-Id", "v1").post(body).build()
    OkHttpClient().newCall(request).execute().close()
}

/** Runs the main looper until the condition holds or seconds pass; true when it held. */
fun waitFor(seconds: Int = 10, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(20)
    }
    return condition()
}
