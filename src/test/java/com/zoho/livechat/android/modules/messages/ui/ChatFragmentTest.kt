/*
 * Drives the chat screen under Robolectric through ChatScreen. Each test opens the activity on a
 * freshly created conversation and sends it local broadcasts whose message extra names an event.
 * It then checks the toolbar, views, toasts, dialogs, adapter rows and what the stub server
 * recorded. Outcomes that arrive later are polled with waitFor, while broadcast idles the main
 * looper so that synchronous effects can be asserted at once. Tests that change SettingsManager
 * values or the shadow network put them back at the end, and closeScreens destroys every opened
 * screen after each test. The last tests call ChatAdapter, MessageTextFormatter and
 * ServerTimeComparator directly.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.graphics.Color
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.di.AppModule
import chat.Message
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.modules.conversations.data.local.TriggeredChatData
import com.zoho.livechat.android.modules.conversations.data.ConversationsRepositoryImpl
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import errors.ChatErrorCode
import kotlinx.coroutines.runBlocking
import livechat.settings.SettingsManager
import local.MessageSender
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
import sf.DataSync.Locks.LockProvider
import triggers.TriggeredChatStore
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChatFragmentTest {
    /**
     * Reads the toolbar subtitle as a string, or null when the toolbar has none; several tests use
     * the null to check that a subtitle was cleared.
     */
    private fun ChatScreen.subtitle() = activity.toolbar.subtitle?.toString()

    /**
     * Going offline first saves the current network info and then makes the shadow report no
     * active network. Going online restores that saved info, so a call with true before any call
     * with false sets no network at all.
     */
    private fun setOnline(online: Boolean) {
        val manager = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        if (!online) saved = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(if (online) saved else null)
    }

    /**
     * Network info kept between setOnline(false) and setOnline(true); only the offline call writes
     * it.
     */
    private var saved: android.net.NetworkInfo? = null

    /**
     * Runs after every test, so that no screen from this test stays alive to handle a later test's
     * broadcasts.
     */
    @After
    fun closeScreens() = ChatScreen.closeAll()

    /**
     * The conversation is created with the title Help. The send counts only once the adapter holds
     * the typed text with status Sent, and row 0, the newest message, is where the status icon
     * must show.
     */
    @Test
    fun theScreenShowsTheChatAndSendsTypedText() {
        val screen = ChatScreen()
        assertEquals("Help", screen.activity.toolbar.title)
        screen.views.messageEditText!!.setText("hello there")
        screen.views.sendButton.performClick()
        assertTrue(waitFor { screen.fragment.getChatAdapter()!!.messages.any { it.message == "hello there" && it.status == Message.Status.Sent } })
        // the visitor's own message shows its delivery status
        assertTrue(waitFor { screen.views.messageList.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.siq_message_status_icon)?.visibility == View.VISIBLE })
    }

    /**
     * store changes only the saved conversation; the subtitle turns to Ann only after refreshchat
     * with this chat's chid makes the screen read it again.
     */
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
        // A running countdown first makes the timer layout visible, so its hiding proves that
        // endchat stops the timer as well as disabling send.
        screen.fragment.updateCountdown(System.currentTimeMillis(), 60)
        screen.store { status = 4 }
        screen.broadcast("refreshchat") { putExtra("chid", screen.chat.chid); putExtra("endchat", true) }
        assertTrue(waitFor { !screen.views.sendButton.isEnabled && !screen.visible(screen.views.chatTimerLayout) })
    }

    /**
     * With sentmail true the screen answers with the mail-sent toast, compared against the
     * resource string rather than literal text.
     */
    @Test
    fun refreshchatWithSentmailTellsWhetherTheMailWent() {
        val screen = ChatScreen()
        screen.broadcast("refreshchat") { putExtra("chid", screen.chat.chid); putExtra("sentmail", true) }
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == screen.activity.getString(R.string.livechat_mail_sent) })
    }

    @Test
    fun refreshchatStartsAndEndsTheWaitingTimer() {
        val screen = ChatScreen()
        // The waiting time is put in settings before the broadcast and cleared at the end, so
        // later tests do not see it.
        SettingsManager.getInstance().put(SettingsManager.EMBED_WAITING_TIME, 120L)
        screen.store { waitingTimerStartTime = System.currentTimeMillis() }
        screen.broadcast("refreshchat") { putExtra("chid", screen.chat.chid); putExtra("StartWaitingTimer", true) }
        // Only the 1: prefix is checked, because the seconds part depends on how far the countdown
        // has ticked by the time waitFor looks.
        assertTrue(waitFor { screen.visible(screen.views.queueLayout) && screen.views.queueText.text.startsWith("Please wait 1:") })
        screen.broadcast("refreshchat") { putExtra("chid", screen.chat.chid); putExtra("EndWaitingTimer", true) }
        // The end is checked on the timer object itself, through its shadow reporting that it no
        // longer runs.
        assertTrue(waitFor { !shadowOf(screen.fragment.getWaitingTimer()).hasStarted() })
        SettingsManager.getInstance().put(SettingsManager.EMBED_WAITING_TIME, null)
    }

    /**
     * Each banner lasts five seconds counted from its own broadcast. Eve's comes 3 s after Dee's,
     * so 6 s after Dee it still shows; 3 s later, 6 s after Eve, it is gone.
     */
    @Test
    fun eachConnectedBannerShowsTheAttenderForFiveSeconds() {
        val screen = ChatScreen()
        listOf("Dee", "Eve").forEach { name ->
            screen.broadcast("refreshchat") { putExtra("chid", screen.chat.chid); putExtra("show_connected_to_banner", true); putExtra("attender_name", name) }
            assertTrue(waitFor { screen.visible(screen.views.bannerView) && screen.views.bannerView.text.toString() == "You are now connected to $name" })
            // Advances the main looper's clock by 3 s without real waiting, so the banner timeouts
            // run in a fixed order.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        }
        assertTrue(screen.visible(screen.views.bannerView))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(screen.visible(screen.views.bannerView))
    }

    @Test
    fun aTranslatedChatAsksForConsentAndSendsTheAnswer() {
        val screen = ChatScreen()
        // The consent config and policy URL are set before the broadcast, so a chat translated to
        // fr raises the consent dialog whose text ends with the Learn more link.
        SettingsManager.getInstance().put(SettingsManager.TRANSLATE_CONSENT_CONFIG, 2)
        SettingsManager.getInstance().put(SettingsManager.TRANSLATE_POLICY_URL, "https://example.com/policy")
        screen.broadcast("refreshchat") { putExtra("chid", screen.chat.chid); putExtra("istranslated", true); putExtra("lang", "fr") }
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(R.id.translate_consent_text)!!.text.endsWith("Learn more"))
        // Declining must reach the stub server as a consent record for fr with allow false.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(waitFor { TestServer.server.consents.any { it["lang"] == "fr" && it["allow"] == false } })
        SettingsManager.getInstance().put(SettingsManager.TRANSLATE_CONSENT_CONFIG, null)
    }

    /**
     * offlinecase with another conversation's chid moves the open screen onto that chat: the
     * title, the listed messages and the target of later sends all follow it.
     */
    @Test
    fun offlinecaseSwitchesTheScreenToAnotherChat() {
        val screen = ChatScreen()
        // A second conversation titled Billing, created through the repository like the screen's
        // own, with one server message for the switch to load.
        val other = runBlocking { ConversationsRepositoryImpl.getInstance().create("user", "room", "op1", "r_other", "Billing").data }
        postToServer(other.convID!!, "o1", "in the other chat")
        screen.broadcast("refreshchat") { putExtra("chid", other.chid); putExtra("offlinecase", true) }
        val adapter = screen.fragment.getChatAdapter()!!
        assertTrue(waitFor { screen.activity.toolbar.title == "Billing" && adapter.messages.map { it.message } == listOf("in the other chat") })
        screen.views.messageEditText!!.setText("sent in the other chat")
        screen.views.sendButton.performClick()
        // The chatId check proves that the send went to the new conversation and not to the one
        // the activity was opened with.
        assertTrue(waitFor { adapter.messages.any { it.message == "sent in the other chat" && it.chatId == other.chid && it.status == Message.Status.Sent } })
    }

    /**
     * Offline, refreshchatlist shows the network status view and disables send; back online,
     * networkstatus hides the view again.
     */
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

    /**
     * With app_online false in settings, the appstatus broadcast shows the offline subtitle; the
     * key is cleared afterwards.
     */
    @Test
    fun appstatusShowsWhetherTheAppIsOnline() {
        val screen = ChatScreen()
        SettingsManager.getInstance().put("app_online", false)
        screen.broadcast("appstatus")
        assertEquals("We are offline", screen.subtitle())
        SettingsManager.getInstance().put("app_online", null)
    }

    /**
     * A triggered chat that has to wait records its bot as pending and locks the input. A
     * broadcast for another bot leaves both alone, and only the same bot id unlocks input, clears
     * the pending record and cancels the waiting job.
     */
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
        // Removes the row with raw SQL, outside the repository, so that only the
        // validate_conversation_for_deletion check can notice it is gone; confirming the dialog
        // then finishes the activity.
        AppModule.getDatabase().value.openHelper.writableDatabase.execSQL("DELETE FROM conversations WHERE chat_id = ?", arrayOf(screen.chat.chid))
        screen.broadcast("validate_conversation_for_deletion")
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { screen.activity.isFinishing })
    }

    /**
     * The same closeui broadcast is ignored while the chat's status is 4 and finishes the activity
     * once the status is 2; only the fragment's copy of the chat is changed, not storage.
     */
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

    /**
     * The screenshot is checked through storage: an image message for this chat must reach Sent,
     * compared by ordinal because the stored entity keeps the status as a number.
     */
    @Test
    fun aScreenshotIsSentAsAnImage() {
        val screen = ChatScreen()
        screen.broadcast("checkandshareScreenshot")
        assertTrue(waitFor {
            runBlocking { MessageSender.getInstance().getMessages("image", screen.chat.chid).data }.any { it.status == Message.Status.Sent.ordinal }
        })
    }

    /**
     * setTitle reads the title from the stored chat. Typing for chid r1 shows nothing until the
     * chat's rchatid is r1; then true shows typing… and false leaves no subtitle, not the earlier
     * title.
     */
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

    /**
     * chattimerstart passes the start time and length as strings, and the 1: prefix check leaves
     * out the seconds. endchattimer hides the layout at once and then reports end_timer false for
     * this conversation to the server.
     */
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

    /**
     * A new chat with no messages shows the department list. Once a wmsconnect sync brings in a
     * message the list is hidden, and a later networkstatus must not bring it back.
     */
    @Test
    fun departmentsShowOnlyWhileTheChatHasNoMessages() {
        val screen = ChatScreen()
        assertTrue(waitFor { screen.visible(screen.views.helpList) })
        postToServer(screen.chat.convID!!, "w1", "while away")
        screen.broadcast("wmsconnect")
        assertTrue(waitFor { screen.fragment.getChatAdapter()!!.messages.any { it.message == "while away" } && screen.views.sendButton.isEnabled })
        assertFalse(screen.visible(screen.views.helpList))
        screen.broadcast("networkstatus")
        assertFalse(screen.visible(screen.views.helpList))
    }

    /**
     * In a bot chat the second message is sent while the sync after the first is held up. Both
     * must end with server times and be listed newest first, Second above First, leaving out the
     * bot's replies.
     */
    @Test
    fun sentMessagesTakeTheirPlaceByTimeInTheOrderSent() {
        val screen = ChatScreen(type = "bot")
        val adapter = screen.fragment.getChatAdapter()!!
        fun send(text: String) = screen.views.messageEditText!!.setText(text).also { screen.views.sendButton.performClick() }
        // the sync after the first message is still storing the bot's answer when the second is sent
        runBlocking { LockProvider.mutex().lock() }
        send("First message")
        // The first message must have its server time before the second is sent, so the final
        // order compares two timed messages.
        assertTrue(waitFor { adapter.messages.any { it.message == "First message" && it.serverTime > 0 } })
        send("Second message")
        val sent = waitFor { adapter.messages.any { it.message == "Second message" && it.status == Message.Status.Sent } }
        // The lock is released right after the wait and before any assertion, so a failed check
        // cannot leave later tests blocked on it.
        LockProvider.mutex().unlock()
        assertTrue(sent)
        assertTrue(waitFor { adapter.messages.filter { it.sender != "bot" }.let { mine -> mine.map { it.message } == listOf("Second message", "First message") && mine.all { it.serverTime > 0 } } })
    }

    /**
     * Pointing both the stored chat and the fragment at conversation id gone makes the send fail
     * on the stub server, which shows the generic toast. showErrorToast is then called directly to
     * check that a known error code maps to its own message.
     */
    @Test
    fun aFailedSendShowsTheServersReason() {
        val screen = ChatScreen()
        runBlocking { ConversationsLocalDataSource.getInstance().save(screen.chat.copy(convID = "gone")) }
        screen.fragment.salesIQChat = screen.fragment.salesIQChat!!.copy(convID = "gone")
        screen.views.messageEditText!!.setText("lost")
        screen.views.sendButton.performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == screen.activity.getString(R.string.generic_error) })
        runBlocking { screen.fragment.showErrorToast(ChatErrorCode.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code) }
        assertEquals(screen.activity.getString(R.string.chat_transfer_already_in_progress), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linksInMessagesOpenTheirAddressAndShowOnTheVisitorsBubble() {
        val screen = ChatScreen()
        val text = TextView(screen.activity)
        MessageTextFormatter.setMessageText(text, "see https://example.com now", false)
        // single() fails if the formatter made no span, or more than one, for the link.
        val span = (text.text as SpannableString).getSpans(0, text.text.length, UrlClickSpan::class.java).single()
        span.onClick(text)
        val opened = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com", opened.action to opened.dataString)
        // the outgoing bubble has the link colour: there a link is drawn in the bubble's text colour
        MessageTextFormatter.setMessageText(text.apply { setTextColor(Color.WHITE) }, "see https://example.com now", true)
        val paint = TextPaint()
        (text.text as SpannableString).getSpans(4, 5, CharacterStyle::class.java).forEach { it.updateDrawState(paint) }
        assertEquals(Color.WHITE, paint.color)
    }

    /**
     * One holder is bound to the text row and then the image row, as a recycled row would be. The
     * image row must show its file name and not the text left from the first bind, and the
     * incoming layout hides the status icon.
     */
    @Test
    fun anAttachmentsRowShowsItsFileNameAndNeverAnotherMessagesText() {
        val screen = ChatScreen()
        val adapter = ChatAdapter(null)
        adapter.setMessages(listOf(
            Message(null, null, "c", Message.MessageType.Text, Message.Status.Sent, "1", message = "text message 3"),
            Message(null, null, "c", Message.MessageType.Image, Message.Status.Sent, "2", message = "", attachment = Message.Attachment(fileName = "shot.png"))
        ))
        val row = adapter.createViewHolder(screen.views.messageList, ChatAdapter.INCOMING)
        listOf(0, 1).forEach { adapter.bindViewHolder(row, it) }
        assertEquals("shot.png", row.itemView.findViewById<TextView>(R.id.siq_msg_text).text.toString())
        assertEquals(View.GONE, row.itemView.findViewById<View>(R.id.siq_message_status_icon).visibility)
    }

    @Test
    fun messagesAreListedNewestFirst() {
        val older = Message(null, null, "c", Message.MessageType.Text, Message.Status.Sent, "1", serverTime = 10)
        val newer = older.copy(id = "2", serverTime = 20)
        assertEquals(listOf("2", "1", null), listOf(older, null, newer).sortedWith(ServerTimeComparator()).map { it?.id })
    }

    /** The chat with pages messages on the server, synced as a reconnection does, until the load-more row shows. */
    private fun ChatScreen.withPages(pages: Int): ChatAdapter {
        (1..pages).forEach { postToServer(chat.convID!!, "p$it", "page $it") }
        broadcast("networkstatus")
        val adapter = fragment.getChatAdapter()!!
        // The load-more row is the last adapter item, after the oldest message.
        assertTrue(waitFor { adapter.messages.lastOrNull()?.messageType == Message.MessageType.LoadMore })
        return adapter
    }

    /** The load-more row's label, scrolled into view. */
    private fun ChatScreen.loadMoreLabel(): View {
        // Scrolls to the last item and idles so that the RecyclerView lays out its holder before
        // the holder is looked up.
        views.messageList.scrollToPosition(fragment.getChatAdapter()!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idle()
        return views.messageList.findViewHolderForAdapterPosition(fragment.getChatAdapter()!!.itemCount - 1)!!.itemView.findViewById(R.id.text_load_more)
    }

    /**
     * After 101 posted pages and one more, the newest message p102 sits at position 0, and a long
     * press on its text copies it to the clipboard. Tapping load more must bring all 102 server
     * messages, while the failed copy with no timestamps stays at the end.
     */
    @Test
    fun longPressCopiesAMessageAndLoadMoreBringsOlderOnes() {
        val screen = ChatScreen()
        val adapter = screen.withPages(101)
        // a sync from the bottom keeps the row, and a message with no server time yet is no bound for older pages
        postToServer(screen.chat.convID!!, "p102", "page 102")
        screen.broadcast("networkstatus")
        // Stores a copy of p101 as a failed message with empty timestamps, through MessageSender
        // as a local message would be stored.
        runBlocking { MessageSender.getInstance().insertMessage(MessageSender.getInstance().findMessage(null, screen.chat.chid, null, "p101").data!!
            .copy(messageId = "failed", status = Message.Status.Failure.ordinal, time = MessageEntity.Timestamps()), true) }
        assertTrue(waitFor { adapter.messages.any { it.id == "failed" } && adapter.messages.first().id == "p102" })
        assertEquals(Message.MessageType.LoadMore, adapter.messages.last().messageType)
        screen.views.messageList.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.siq_msg_text).performLongClick()
        val clipboard = screen.activity.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        assertEquals("page 102", clipboard.primaryClip!!.getItemAt(0).text)
        screen.loadMoreLabel().performClick()
        assertTrue(waitFor { adapter.messages.count { it.id.startsWith("p") } == 102 && adapter.messages.last().id == "failed" })
    }

    /**
     * While the page request for the unknown conversation gone runs, the label is INVISIBLE rather
     * than GONE; when the request fails it must show again so that the user can retry.
     */
    @Test
    fun aFailedPageRequestShowsTheLoadMoreLabelAgain() {
        val screen = ChatScreen()
        screen.withPages(100)
        screen.fragment.salesIQChat = screen.fragment.salesIQChat!!.copy(convID = "gone")
        val label = screen.loadMoreLabel().apply { performClick() }
        assertEquals(View.INVISIBLE, label.visibility)
        assertTrue(waitFor { screen.loadMoreLabel().visibility == View.VISIBLE })
    }
}
