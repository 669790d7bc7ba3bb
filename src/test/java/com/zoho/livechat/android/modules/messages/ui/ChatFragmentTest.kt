package com.zoho.livechat.android.modules.messages.ui

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.text.SpannableString
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.di.AppModule
import chat.Message
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.modules.conversations.data.local.TriggeredChatData
import errors.ChatErrorCode
import kotlinx.coroutines.runBlocking
import livechat.settings.SettingsManager
import local.MessageSender as LocalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.TestServer
import testing.postToServer
import testing.waitFor
import triggers.TriggeredChatStore
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChatFragmentTest {
    private fun ChatScreen.subtitle() = activity.toolbar.subtitle?.toString()

    private fun setOnline(online: Boolean) {
        val manager = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        if (!online) saved = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(if (online) saved else null)
    }

    private var saved: android.net.NetworkInfo? = null

    @After
    fun closeScreens() = ChatScreen.closeAll()

    @Test
    fun theScreenShowsTheChatAndSendsTypedText() {
        val screen = ChatScreen()
        assertEquals("Help", screen.activity.toolbar.title)
        screen.views.messageEditText!!.setText("hello there")
        screen.views.sendButton.performClick()
        assertTrue(waitFor { screen.fragment.getChatAdapter()!!.messages.any { it.message == "hello there" && it.status == Message.Status.Sent } })
    }

    @Test
    fun refreshchatReloadsTheChatAndItsSubtitle() {
        val screen = ChatScreen()
        screen.store { attenderName = "Ann" }
        screen.broadcast("refreshchat") { putExtra("chid", screen.chat.chid) }
        assertTrue(waitFor { screen.subtitle() == "Ann" })
    }

    @Test
    fun refreshchatWithEndchatClosesTheChat() {
        val screen = ChatScreen()
        screen.fragment.updateCountdown(System.currentTimeMillis(), 60)
        screen.store { status = 4 }
        screen.broadcast("refreshchat") { putExtra("chid", screen.chat.chid); putExtra("endchat", true) }
        assertTrue(waitFor { !screen.views.sendButton.isEnabled })
        assertFalse(screen.visible(screen.views.chatTimerLayout))
    }

    @Test
    fun refreshchatWithSentmailTellsWhetherTheMailWent() {
        val screen = ChatScreen()
        screen.broadcast("refreshchat") { putExtra("chid", screen.chat.chid); putExtra("sentmail", true) }
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == screen.activity.getString(R.string.livechat_mail_sent) })
    }

    @Test
    fun refreshchatStartsAndEndsTheWaitingTimer() {
        val screen = ChatScreen()
        SettingsManager.getInstance().put(SettingsManager.EMBED_WAITING_TIME, 120L)
        screen.store { waitingTimerStartTime = System.currentTimeMillis() }
        screen.broadcast("refreshchat") { putExtra("chid", screen.chat.chid); putExtra("StartWaitingTimer", true) }
        assertTrue(waitFor { screen.fragment.getWaitingTimer() != null && screen.visible(screen.views.queueLayout) })
        assertTrue(screen.views.queueText.text.startsWith("Please wait 1:"))
        screen.broadcast("refreshchat") { putExtra("chid", screen.chat.chid); putExtra("EndWaitingTimer", true) }
        assertFalse(shadowOf(screen.fragment.getWaitingTimer()).hasStarted())
        SettingsManager.getInstance().put(SettingsManager.EMBED_WAITING_TIME, null)
    }

    @Test
    fun theConnectedBannerShowsTheAttenderForFiveSeconds() {
        val screen = ChatScreen()
        screen.broadcast("refreshchat") { putExtra("chid", screen.chat.chid); putExtra("show_connected_to_banner", true); putExtra("attender_name", "Ann") }
        assertTrue(waitFor { screen.visible(screen.views.bannerView) })
        assertEquals("You are now connected to Ann", screen.views.bannerView.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertFalse(screen.visible(screen.views.bannerView))
    }

    @Test
    fun aTranslatedChatAsksForConsentAndSendsTheAnswer() {
        val screen = ChatScreen()
        SettingsManager.getInstance().put(SettingsManager.TRANSLATE_CONSENT_CONFIG, 2)
        SettingsManager.getInstance().put(SettingsManager.TRANSLATE_POLICY_URL, "https://example.com/policy")
        screen.broadcast("refreshchat") { putExtra("chid", screen.chat.chid); putExtra("istranslated", true); putExtra("lang", "fr") }
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(R.id.translate_consent_text)!!.text.endsWith("Learn more"))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(waitFor { TestServer.server.consents.any { it["lang"] == "fr" && it["allow"] == false } })
        SettingsManager.getInstance().put(SettingsManager.TRANSLATE_CONSENT_CONFIG, null)
    }

    @Test
    fun offlinecaseSwitchesToAnotherChat() {
        val screen = ChatScreen()
        val other = ChatScreen()
        screen.broadcast("refreshchat") { putExtra("chid", other.chat.chid); putExtra("offlinecase", true) }
        assertTrue(waitFor { screen.fragment.salesIQChat?.chid == other.chat.chid })
    }

    @Test
    fun refreshchatlistAndNetworkstatusFollowTheNetwork() {
        val screen = ChatScreen()
        setOnline(false)
        screen.broadcast("refreshchatlist")
        assertTrue(screen.visible(screen.views.networkStatusView))
        assertFalse(screen.views.sendButton.isEnabled)
        setOnline(true)
        screen.broadcast("networkstatus")
        assertFalse(screen.visible(screen.views.networkStatusView))
    }

    @Test
    fun appstatusShowsWhetherTheAppIsOnline() {
        val screen = ChatScreen()
        SettingsManager.getInstance().put("app_online", false)
        screen.broadcast("appstatus")
        assertEquals("We are offline", screen.subtitle())
        SettingsManager.getInstance().put("app_online", null)
    }

    @Test
    fun aTriggeredChatWaitsForItsBot() {
        val screen = ChatScreen()
        screen.broadcast("triggered_chat") { putExtra("bot_id", "b1"); putExtra("has_to_wait", true) }
        assertEquals(TriggeredChatData("b1", null, false), TriggeredChatStore.pendingTriggeredChat)
        assertFalse(screen.views.messageEditText!!.isEnabled)
        screen.broadcast("triggered_chat") { putExtra("bot_id", "b2") }
        assertFalse(screen.views.messageEditText!!.isEnabled)
        screen.broadcast("triggered_chat") { putExtra("bot_id", "b1") }
        assertTrue(waitFor { screen.views.messageEditText!!.isEnabled })
        assertNull(TriggeredChatStore.pendingTriggeredChat)
        assertTrue(screen.fragment.getTriggeredChatJob()!!.isCancelled)
    }

    @Test
    fun aDeletedConversationIsReportedAndClosesTheScreen() {
        val screen = ChatScreen()
        AppModule.getDatabase().value.openHelper.writableDatabase.execSQL("DELETE FROM conversations WHERE chat_id = ?", arrayOf(screen.chat.chid))
        screen.broadcast("validate_conversation_for_deletion")
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { screen.activity.isFinishing })
    }

    @Test
    fun closeuiFinishesUnlessTheChatIsClosed() {
        val screen = ChatScreen()
        screen.fragment.salesIQChat = screen.fragment.salesIQChat!!.copy(status = 4)
        screen.broadcast("closeui")
        assertFalse(screen.activity.isFinishing)
        screen.fragment.salesIQChat = screen.fragment.salesIQChat!!.copy(status = 2)
        screen.broadcast("closeui")
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun aScreenshotIsSentAsAnImage() {
        val screen = ChatScreen()
        screen.broadcast("checkandshareScreenshot")
        assertTrue(waitFor {
            runBlocking { LocalStore.getInstance().getMessages("image", screen.chat.chid).data }.any { it.status == Message.Status.Sent.ordinal }
        })
    }

    @Test
    fun setTitleAndTypingUpdateTheSubtitle() {
        val screen = ChatScreen()
        screen.store { title = "Billing" }
        screen.broadcast("setTitle")
        assertTrue(waitFor { screen.subtitle() == "Billing" })
        screen.broadcast("ontyping") { putExtra("chid", "r1"); putExtra("typing", true) }
        assertNull(screen.subtitle())
        screen.fragment.salesIQChat = screen.fragment.salesIQChat!!.copy(rchatid = "r1")
        screen.broadcast("ontyping") { putExtra("chid", "r1"); putExtra("typing", true) }
        assertEquals("typing…", screen.subtitle())
        screen.broadcast("ontyping") { putExtra("chid", "r1"); putExtra("typing", false) }
        assertNull(screen.subtitle())
    }

    @Test
    fun theChatTimerStartsAndEnds() {
        val screen = ChatScreen()
        screen.broadcast("chattimerstart") { putExtra("chid", screen.chat.chid); putExtra("endtimerstart", System.currentTimeMillis().toString()); putExtra("endtimertime", "90") }
        assertTrue(screen.visible(screen.views.chatTimerLayout))
        assertTrue(screen.views.chatTimerText.text.startsWith("This chat ends in 1:"))
        screen.broadcast("endchattimer")
        assertFalse(screen.visible(screen.views.chatTimerLayout))
        assertTrue(waitFor { TestServer.server.conversations[screen.chat.convID]!!["end_timer"] == false })
    }

    @Test
    fun anInvalidOperationIsToldToTheUser() {
        val screen = ChatScreen()
        screen.broadcast("onInvalidOperation")
        assertEquals(screen.activity.getString(R.string.livechat_invalid_operation), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wmsconnectSyncsTheChatAndShowsDepartments() {
        val screen = ChatScreen()
        postToServer(screen.chat.convID!!, "w1", "while away")
        screen.broadcast("wmsconnect")
        assertTrue(waitFor { screen.fragment.getChatAdapter()!!.messages.any { it.message == "while away" } })
        assertTrue(screen.views.sendButton.isEnabled)
        screen.broadcast("networkstatus")
        assertTrue(waitFor { screen.visible(screen.views.helpList) })
    }

    @Test
    fun aFailedSendShowsTheServersReason() {
        val screen = ChatScreen()
        runBlocking { ConversationsLocalDataSource.getInstance().save(screen.chat.copy(convID = "gone")) }
        screen.fragment.salesIQChat = screen.fragment.salesIQChat!!.copy(convID = "gone")
        screen.views.messageEditText!!.setText("lost")
        screen.views.sendButton.performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == screen.activity.getString(R.string.generic_error) })
        runBlocking { screen.fragment.ErrorToastLambda(ChatErrorCode.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code) }
        assertEquals(screen.activity.getString(R.string.chat_transfer_already_in_progress), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linksInMessagesOpenTheirAddress() {
        val screen = ChatScreen()
        val text = TextView(screen.activity)
        MessageTextFormatter.setMessageText(text, "see https://example.com now", false)
        val span = (text.text as SpannableString).getSpans(0, text.text.length, UrlClickSpan::class.java).single()
        span.onClick(text)
        val opened = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com", opened.action to opened.dataString)
    }

    @Test
    fun messagesAreListedNewestFirst() {
        val older = Message(null, null, "c", Message.MessageType.Text, Message.Status.Sent, "1", serverTime = 10)
        val newer = older.copy(id = "2", serverTime = 20)
        assertEquals(listOf("2", "1", null), listOf(older, null, newer).sortedWith(ChatIdComparator()).map { it?.id })
    }

    @Test
    fun longPressCopiesAMessageAndLoadMoreBringsOlderOnes() {
        val screen = ChatScreen()
        (1..101).forEach { postToServer(screen.chat.convID!!, "p$it", "page $it") }
        screen.broadcast("networkstatus")
        val adapter = screen.fragment.getChatAdapter()!!
        assertTrue(waitFor { adapter.messages.lastOrNull()?.messageType == Message.MessageType.LoadMore })
        val list = screen.views.messageList
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.siq_msg_text).performLongClick()
        val clipboard = screen.activity.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        assertEquals("page 101", clipboard.primaryClip!!.getItemAt(0).text)
        list.scrollToPosition(adapter.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewHolderForAdapterPosition(adapter.itemCount - 1)!!.itemView.findViewById<View>(R.id.text_load_more).performClick()
        assertTrue(waitFor { adapter.messages.size == 101 && adapter.messages.last().id == "p1" })
    }
}
