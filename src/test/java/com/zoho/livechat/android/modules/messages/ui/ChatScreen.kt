package com.zoho.livechat.android.modules.messages.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.ConversationsRepositoryImpl
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.ui.activities.ChatActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testing.TestServer
import testing.waitFor

/** ChatActivity started for a conversation created through the library, as a host app starts it. */
class ChatScreen(type: String = "user", intentExtras: Intent.() -> Unit = {}) {
    val chat: SalesIQChat
    val controller: ActivityController<ChatActivity>
    val activity: ChatActivity get() = controller.get()
    val fragment: ChatFragment get() = activity.supportFragmentManager.fragments.filterIsInstance<ChatFragment>().single()
    val views: ChatFragment.ChatViewHolder get() = fragment.chatViewHolder

    init {
        TestServer.configure()
        chat = runBlocking { ConversationsRepositoryImpl.getInstance().create(type, "room", "op1", "r_${System.nanoTime()}", "Help").data }
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), ChatActivity::class.java)
            .putExtra("chid", chat.chid).putExtra("conversation_id", chat.convID).apply(intentExtras)
        controller = Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
        open.add(controller)
        // the screen's opening work is done: the chat, its status and its first sync (the departments follow that)
        assertTrue(waitFor { fragment.salesIQChat != null && activity.toolbar.subtitle != null && fragment.chatViewModelInstance.departments.value != null })
    }

    /** Changes the stored conversation, as the server's updates do. */
    fun store(change: SalesIQChat.() -> Unit) = runBlocking {
        ConversationsLocalDataSource.getInstance().save(ConversationsLocalDataSource.getInstance().getChat(chat.chid)!!.apply(change))
    }

    fun broadcast(message: String, extras: Intent.() -> Unit = {}) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("receivelivechat").putExtra("message", message).apply(extras))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun visible(view: View) = view.visibility == View.VISIBLE

    companion object {
        private val open = mutableListOf<ActivityController<ChatActivity>>()

        /** Ends the screens a test opened, so that none of them hears a later test's broadcasts. */
        fun closeAll() {
            open.forEach { runCatching { it.pause().stop().destroy() } }
            open.clear()
        }
    }
}
