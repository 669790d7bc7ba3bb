/*
 * Runs MessageRepositoryImpl end to end through the use-case classes that wrap it, against
 * TestServer and the local store. Each test sets up chats or messages, then runs a send, sync,
 * update, delete or lookup through a use case. It then reads rows back through the store
 * (local.MessageSender, imported as LocalStore) to check status, content, read state and local
 * files. Attachment sends use sendHeld, which holds TestServer.server's monitor so the provisional
 * state can be read before the send completes. Tests that change SettingsManager values put null
 * back afterwards.
 */
package app.repository

import app.chatimage.MessageRepository
import app.message.usecase.ChatMessageProvider
import app.message.usecase.ChatMessageQuery
import app.message.usecase.MessageBatchSender
import app.message.usecase.MessageCleaner
import app.message.usecase.MessageDeleter
import app.message.usecase.MessageDeletionMarker
import app.message.usecase.MessageEditor
import app.message.usecase.MessageFinder
import app.message.usecase.MessageForwarder
import app.message.usecase.MessageLoader
import app.message.usecase.MessageLoaderPaged
import app.message.usecase.MessageMarker
import app.message.usecase.MessageResender
import app.message.usecase.MessageSender
import app.message.usecase.MessageSentChecker
import app.message.usecase.MessageStatusUpdater
import app.message.usecase.MessageTextFetcher
import chat.Message
import chat.MessageProgress
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.ConversationsRepositoryImpl
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import livechat.settings.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import testing.TestServer
import testing.postToServer
import testing.waitFor
import java.io.File
import local.MessageSender as LocalStore

@RunWith(RobolectricTestRunner::class)
class MessageRepositoryTest {
    private lateinit var repository: MessageRepositoryImpl
    /**
     * Both getters call getInstance on each access instead of caching a reference when the test
     * class is built.
     */
    private val store get() = LocalStore.getInstance()
    private val conversations get() = ConversationsLocalDataSource.getInstance()

    @Before
    fun setUp() {
        // Restores the default server setup before every test, undoing the screenName = null
        // variant some tests use.
        TestServer.configure()
        repository = MessageRepositoryImpl.getInstance(RuntimeEnvironment.getApplication())
    }

    /**
     * Creates the chat through the conversations repository, so it has a chid and a convID that
     * tests pass to the server.
     */
    private fun newChat(type: String = "user"): SalesIQChat = runBlocking {
        ConversationsRepositoryImpl.getInstance().create(type, "room", "op1", "r1", "Help").data
    }

    /**
     * Returns null when no row matches chat and message id, which the failure tests rely on.
     */
    private fun stored(chatId: String, id: String) = runBlocking { store.findMessage(null, chatId, null, id).data }

    /** A stored message of the chat, as the library keeps one it sent or received. */
    private fun save(chatId: String, id: String, type: Message.MessageType = Message.MessageType.Text, time: Long = id.toLong(), extras: Message.Extras? = null) =
        runBlocking {
            // time defaults to id.toLong(), so ids must be numeric unless time is given. For
            // example, save("q_chat", "10") stores server and client time 10, which orders it
            // before "20".
            MessageForwarder(repository).saveMessage(
                Message("k_$chatId", "conv_$chatId", chatId, type, Message.Status.Sent, id, message = "text $id", serverTime = time, clientTime = time, extras = extras)
            )
        }

    /**
     * Fills the file with bytes 0, 1, 2… wrapping through toByte(); 16 * 1024 gives 16384 bytes.
     */
    private fun file(size: Int) = File.createTempFile("upload", ".png").apply { writeBytes(ByteArray(size) { it.toByte() }) }

    @Test
    fun sendingTextStoresTheMessageAndMarksItSent() = runBlocking {
        val chat = newChat()
        val result = MessageSender(repository).send("v1", chat.chid, chat.convID!!, "100", "hello")
        assertTrue(result.isSuccess)
        val row = stored(chat.chid, "100")!!
        assertEquals(Message.Status.Sent.ordinal, row.status)
        // The text is stored as a JSON object with a text key, not as the raw string.
        assertEquals("{\"text\":\"hello\"}", row.message)
    }

    @Test
    fun aRejectedSendIsMarkedFailedAndItsCodeKept() = runBlocking {
        // The chat exists only locally with a conversation id the server rejects. The asserts show
        // that the rejection leaves the row as Failure and puts the 404 on the chat's
        // sendErrorCode.
        conversations.save(SalesIQChat("ghost_chat", convID = "ghost_conv"))
        val result = MessageSender(repository).send("v1", "ghost_chat", "ghost_conv", "101", "hello")
        assertFalse(result.isSuccess)
        assertEquals(Message.Status.Failure.ordinal, stored("ghost_chat", "101")!!.status)
        assertEquals(404, conversations.getChat("ghost_chat")!!.sendErrorCode)
    }

    @Test
    fun sendingWithoutScreenNameFailsBeforeStoring() = runBlocking {
        // Without a screen name, send fails and no row is written at all.
        TestServer.configure(screenName = null)
        assertFalse(MessageSender(repository).send("v1", "no_screen", "c", "102", "hello").isSuccess)
        assertNull(stored("no_screen", "102"))
    }

    /** While the server is held, the row shows its provisional status and the upload its progress. */
    private fun sendHeld(chat: SalesIQChat, id: String, extras: Message.Extras, upload: File): Pair<Int, List<MessageProgress>?> = runBlocking {
        // The flow emits the current upload progress list, or null when nothing is uploading.
        val progress = ChatMessageProvider(repository).observeChatMessages(chat.chid).data
        lateinit var during: Pair<Int, List<MessageProgress>?>
        // While this block holds the monitor, the send runs on the IO dispatcher. waitFor polls
        // until the row exists and some entry reports 100. The status and progress are captured at
        // that point, and the job is returned so it can finish once the lock is released.
        val sending = synchronized(TestServer.server) {
            val job = async(Dispatchers.IO) {
                MessageSender(repository).send("v1", chat.chid, chat.convID!!, id, null, Message.MessageType.Image,
                    Message.Attachment(fileName = upload.name, type = "image/png"), extras, null, listOf(upload))
            }
            assertTrue(waitFor { stored(chat.chid, id) != null && runBlocking { progress.first() }?.any { it.progress == 100 } == true })
            during = stored(chat.chid, id)!!.status to runBlocking { progress.first() }
            job
        }
        assertTrue(sending.await().isSuccess)
        // Once the send completes, the progress entry is cleared back to null.
        assertTrue(waitFor { runBlocking { progress.first() } == null })
        during
    }

    @Test
    fun sendingAnAttachmentUploadsItWithProgress() {
        val chat = newChat()
        val upload = file(16 * 1024)
        val (status, progress) = sendHeld(chat, "103", Message.Extras(localFilePath = upload.path, localFileSize = upload.length()), upload)
        // While held, the row is Uploading and progress shows a single entry for "103" at 100.
        assertEquals(Message.Status.Uploading.ordinal, status)
        assertEquals(listOf(MessageProgress("103", 100)), progress)
        assertEquals(Message.Status.Sent.ordinal, stored(chat.chid, "103")!!.status)
        // the server's row that a sync brings keeps the sent type, the local file and the read state
        runBlocking {
            // Marking read before syncing checks that the synced row does not reset the read
            // state.
            MessageEditor(repository).markRead(chat.chid, "103")
            MessageLoaderPaged(repository).loadMessagesPage("k", chat.convID, chat.chid, null, isZldt = false, fromBottom = true)
        }
        val synced = stored(chat.chid, "103")!!
        assertTrue(synced.time.serverTime > 0 && synced.attachment!!.contains("image/png"))
        assertEquals(true, synced.readStatus)
        // Marking the message deleted also removes its local upload file.
        runBlocking { MessageDeletionMarker(repository).markDeleted(chat.chid, "103") }
        assertFalse(upload.exists())
    }

    @Test
    fun aQuotedReplyKeepsItsQuoteAfterASync() = runBlocking {
        val chat = newChat()
        // The RespondedMessage with id q1 must survive the later sync that replaces the row with
        // the server's copy.
        MessageSender(repository).send("v1", chat.chid, chat.convID!!, "109", "yes", Message.MessageType.Text, null, null, Message.RespondedMessage(id = "q1"), null)
        MessageLoaderPaged(repository).loadMessagesPage("k", chat.convID, chat.chid, null, isZldt = false, fromBottom = true)
        val row = stored(chat.chid, "109")!!
        assertTrue(row.time.serverTime > 0 && row.respondedMessage!!.contains("\"q1\""))
    }

    @Test
    fun anAttachmentOf50MegabytesStartsAsFailed() {
        val chat = newChat()
        val upload = file(10)
        // The file is only 10 bytes, but the declared localFileSize is 50,000,000. The Failure
        // status therefore follows the extras value, and sendHeld still requires the send result
        // to succeed.
        val (status, _) = sendHeld(chat, "104", Message.Extras(localFilePath = upload.path, localFileSize = 50000000L), upload)
        assertEquals(Message.Status.Failure.ordinal, status)
    }

    @Test
    fun resendingUploadsTheStoredMessageAgain() = runBlocking {
        val chat = newChat()
        // The first send goes to the conversation id "missing" and fails. The row's conversationId
        // is then switched to a real one so the resend can reach the server.
        conversations.save(SalesIQChat("retry_chat", convID = "missing"))
        MessageSender(repository).send("v1", "retry_chat", "missing", "105", "hi")
        store.updateMessage(stored("retry_chat", "105")!!.copy(conversationId = chat.convID), false)
        val result = MessageSentChecker(repository).resend("retry_chat", "105")
        // data is false here and true for the 60,000,000-byte file in the next test, so it tells
        // whether the size limit stopped the resend.
        assertEquals(false, result.data)
        assertEquals(Message.Status.Sent.ordinal, stored("retry_chat", "105")!!.status)
    }

    @Test
    fun resendingReportsAFileOverTheLimit() = runBlocking {
        // No chat is created; the stored row alone, with its declared size, decides the outcome.
        save("big_chat", "106", Message.MessageType.Image, extras = Message.Extras(localFileSize = 60000000L))
        assertEquals(true, MessageSentChecker(repository).resend("big_chat", "106").data)
    }

    @Test
    fun syncStoresAPageAndTellsWhenHistoryIsComplete() = runBlocking {
        val chat = newChat()
        (1..3).forEach { postToServer(chat.convID!!, "s$it", "m$it") }
        val state = MessageLoaderPaged(repository).loadMessagesPage("k", chat.convID, chat.chid, null, isZldt = false, fromBottom = true).data
        assertFalse(state.hasMore)
        assertTrue(state.isHistoryComplete)
        assertEquals(listOf("m1", "m2", "m3"), ChatMessageQuery(repository).loadChatMessages(null, chat.chid).data.map { it.message })
        // A completed sync also records the conversation's last message time.
        assertNotNull(conversations.getLastMessageTime(chat.chid).data)
    }

    @Test
    fun syncOfALongChatKeepsTheNewestPageAndTrimsOlderRows() = runBlocking {
        val chat = newChat()
        // A local message with id and time 1, plus 101 on the server. After the sync, the stored
        // rows are exactly l3 through l101 (99 ids). Message 1 and the two oldest server messages
        // are gone, and hasMore stays true.
        save(chat.chid, "1")
        (1..101).forEach { postToServer(chat.convID!!, "l$it", "m$it") }
        val state = MessageLoaderPaged(repository).loadMessagesPage("k", chat.convID, chat.chid, null, isZldt = false, fromBottom = true).data
        assertTrue(state.hasMore)
        assertFalse(state.isHistoryComplete)
        val ids = ChatMessageQuery(repository).loadChatMessages(null, chat.chid).data.map { it.id }
        assertEquals(99, ids.size)
        assertEquals("l3", ids.first())
    }

    @Test
    fun syncReloadsWhenStoredHistoryCannotBeJoined() = runBlocking {
        val chat = newChat()
        // The first sync stores "old". After 100 more messages, the second page no longer reaches
        // "old". The stored history is then replaced by n2 through n100 (99 ids), dropping "old"
        // and n1.
        postToServer(chat.convID!!, "old", "old")
        val pager = MessageLoaderPaged(repository)
        pager.loadMessagesPage("k", chat.convID, chat.chid, null, isZldt = false, fromBottom = true)
        (1..100).forEach { postToServer(chat.convID!!, "n$it", "m$it") }
        pager.loadMessagesPage("k", chat.convID, chat.chid, null, isZldt = false, fromBottom = true)
        val ids = ChatMessageQuery(repository).loadChatMessages(null, chat.chid).data.map { it.id }
        assertEquals((2..100).map { "n$it" }, ids)
    }

    @Test
    fun syncByZldtStoresTheVisitorsMessages() = runBlocking {
        // ZLDT is set only while the chat is created, then cleared. The first zldt sync therefore
        // fails, and it succeeds once ZLDT is set again. Rows land under the chat id passed to the
        // sync, "zldt_chat".
        SettingsManager.getInstance().put(SettingsManager.ZLDT, "z_zldt")
        val chat = newChat()
        SettingsManager.getInstance().put(SettingsManager.ZLDT, null)
        postToServer(chat.convID!!, "z1", "zz")
        val pager = MessageLoaderPaged(repository)
        assertFalse(pager.loadMessagesPage("k", null, "zldt_chat", null, isZldt = true, fromBottom = true).isSuccess)
        SettingsManager.getInstance().put(SettingsManager.ZLDT, "z_zldt")
        assertTrue(pager.loadMessagesPage("k", null, "zldt_chat", null, isZldt = true, fromBottom = true).isSuccess)
        SettingsManager.getInstance().put(SettingsManager.ZLDT, null)
        assertEquals(listOf("zz"), repository.fetchMessages(null, "zldt_chat").data.map { it.message })
    }

    @Test
    fun syncNamesTheMissingSettings() = runBlocking {
        TestServer.configure(screenName = null)
        // With zldt mode and no screen name, the error ends by listing both missing settings in
        // that order.
        val error = MessageLoaderPaged(repository).loadMessagesPage("k", null, "c", null, isZldt = true, fromBottom = true).error!!
        assertTrue(error.message!!.endsWith("zldt, screenName."))
    }

    @Test
    fun readingAMessageTellsTheServerAndMarksItRead() = runBlocking {
        val chat = newChat()
        MessageSender(repository).send("v1", chat.chid, chat.convID!!, "107", "hi")
        assertTrue(MessageEditor(repository).markRead(chat.chid, "107").isSuccess)
        assertEquals(true, stored(chat.chid, "107")!!.readStatus)
        // With READ_RECEIPT false, markRead fails; null restores the default for later tests.
        SettingsManager.getInstance().put(SettingsManager.READ_RECEIPT, false)
        assertFalse(MessageEditor(repository).markRead(chat.chid, "107").isSuccess)
        SettingsManager.getInstance().put(SettingsManager.READ_RECEIPT, null)
    }

    @Test
    fun loadFindObserveSearchAndCountMessages() = runBlocking {
        // Two messages with times 10 and 20; the second is an Image.
        save("q_chat", "10")
        save("q_chat", "20", Message.MessageType.Image)
        assertEquals(listOf("10", "20"), ChatMessageQuery(repository).loadChatMessages(null, "q_chat").data.map { it.id })
        // The string type "image" filters to the Image row.
        assertEquals(listOf("20"), ChatMessageQuery(repository).loadChatMessages("image", "q_chat").data.map { it.id })
        assertEquals(listOf("20"), ChatMessageQuery(repository).searchMessages("q_chat", null, Message.MessageType.Image).data.first().map { it.id })
        assertEquals(2, ChatMessageQuery(repository).observeChatMessagesByType(null, "q_chat").data.first().size)
        // Top and Bottom pick the oldest and newest message. With a message id given, that message
        // is returned whatever the position.
        assertEquals("10", MessageFinder(repository).findMessage("q_chat", null, Message.Position.Top).data?.id)
        assertEquals("20", MessageFinder(repository).findMessage("q_chat", null, Message.Position.Bottom).data?.id)
        assertEquals("text 10", MessageFinder(repository).findMessage("q_chat", "10", Message.Position.Bottom).data?.message)
        // True when the chat holds any message of the type, false for File here.
        assertTrue(MessageTextFetcher(repository).isMessageOfType("q_chat", Message.MessageType.Image).data)
        assertFalse(MessageTextFetcher(repository).isMessageOfType("q_chat", Message.MessageType.File).data)
        assertTrue(MessageLoader(repository).loadMessages().data.any { it.id == "20" })
        assertTrue(MessageLoader(repository).observeMessages().data.first().any { it.chatId == "q_chat" })
    }

    @Test
    fun updatesChangeStatusMetaRespondedMessageAndReadState() = runBlocking {
        save("u_chat", "30")
        save("u_chat", "31", Message.MessageType.Image)
        repository.updateMessageStatus("u_chat", "30", Message.Status.Failure)
        MessageStatusUpdater(repository).updateExtras("u_chat", "30", Message.Extras(localFileName = "a.png"))
        repository.updateRespondedMessage("u_chat", "30", Message.RespondedMessage(id = "r"))
        // Changes every Image row of the chat, which here is only "31".
        repository.updateMessageState("u_chat", Message.MessageType.Image, Message.Status.Uploading)
        MessageMarker(repository).editText("u_chat", "30", "edited")
        // Rows come back in time order, so index 0 is "30" and index 1 is "31".
        val message = repository.fetchMessages(null, "u_chat").data
        assertEquals(Message.Status.Failure, message[0].status)
        assertEquals("a.png", message[0].extras?.localFileName)
        assertEquals("r", message[0].respondedMessage?.id)
        assertEquals("edited", message[0].message)
        assertEquals(Message.Status.Uploading, message[1].status)
        // Both rows end up read, including "31", which is later than "30".
        repository.markMessagesRead("u_chat", "30", true)
        assertEquals(listOf(false, false), store.getMessages(null, "u_chat").data.map { it.isUnread })
        // The copy was taken before markMessagesRead. After the batch write, the row reads as
        // unread again and still has server time 31.
        MessageBatchSender(repository).updateMessages(listOf(message[1].copy(message = "batch")), false)
        val row = stored("u_chat", "31")!!
        assertEquals(true to 31L, row.isUnread to row.time.serverTime)
    }

    @Test
    fun deletesOneByTypeAChatsAndAll() = runBlocking {
        val media = file(4)
        save("d_chat", "40")
        save("d_chat", "41", Message.MessageType.Image, extras = Message.Extras(localFilePath = media.path, localFileSize = 4))
        save("d_chat", "42", Message.MessageType.File)
        // Deleting an Image row also deletes its local file.
        MessageDeletionMarker(repository).markDeleted("d_chat", "41")
        assertFalse(media.exists())
        MessageEditor(repository).deleteMessagesByType("d_chat", Message.MessageType.File)
        assertEquals(listOf("40"), repository.fetchMessages(null, "d_chat").data.map { it.id })
        // Removes every remaining row of the chat. purgeMessages below clears rows across all
        // chats.
        MessageDeleter(repository).deleteConversation("d_chat")
        assertTrue(repository.fetchMessages(null, "d_chat").data.isEmpty())
        save("d_chat", "43")
        MessageCleaner(repository).purgeMessages()
        assertTrue(MessageLoader(repository).loadMessages().data.isEmpty())
    }

    @Test
    fun temporaryFilesAreDeletedAndMissingOnesDropTheirMessage() = runBlocking {
        val kept = file(4)
        save("t_chat", "50", Message.MessageType.Image, extras = Message.Extras(localFilePath = kept.path, localFileSize = 4))
        save("t_chat", "51", Message.MessageType.Image, extras = Message.Extras(localFilePath = "/gone.png", localFileSize = 4))
        // An existing local file is deleted but its message is kept. A message whose file path
        // does not exist is dropped.
        MessageEditor(repository).deleteTemporaryFiles("t_chat", "acme")
        assertFalse(kept.exists())
        assertEquals(listOf("50"), repository.fetchMessages(null, "t_chat").data.map { it.id })
    }

    @Test
    fun inlineFormSyncStoresTheFormAsTextThatCannotBeEdited() = runBlocking {
        // The inline form starts editable (Info(true)). After syncInlineForm it is stored as a
        // Text message that cannot be edited.
        MessageForwarder(repository).saveMessage(
            Message(null, null, "f_chat", Message.MessageType.InlineForm, Message.Status.Sent, "60", info = Message.Info(true))
        )
        assertTrue(MessageResender(repository).syncInlineForm("acme").isSuccess)
        val form = repository.fetchMessages(null, "f_chat").data.single()
        assertEquals(Message.MessageType.Text to false, form.messageType to form.info?.isEditable)
    }

    @Test
    fun tempChatIdAndLastMessageByKeyOrChat() = runBlocking {
        save("temp_chid", "70")
        // The chat id "temp_chid" was stored just above and is the one returned.
        assertEquals("temp_chid", MessageTextFetcher(repository).getTempChatId("acme").data)
        save("l_chat", "80")
        // Row "81" is newer than "80", has status Failure and is the only row with key "key_l".
        repository.saveMessage(Message("key_l", null, "l_chat", Message.MessageType.Text, Message.Status.Failure, "81", serverTime = 81), false)
        assertEquals("81", MessageLoader(repository).loadLastMessage(null, "l_chat").data?.id)
        // With the flag set, "81" is skipped in favour of "80". Looking up by key_l with the flag
        // finds nothing, and with neither key nor chat the call fails.
        assertEquals("80", MessageLoader(repository).loadLastMessage(null, "l_chat", true).data?.id)
        assertEquals("81", MessageLoader(repository).loadLastMessage("key_l", null).data?.id)
        assertEquals(null, MessageLoader(repository).loadLastMessage("key_l", null, true).data)
        assertFalse(MessageLoader(repository).loadLastMessage(null, null).isSuccess)
    }

    @Test
    fun theSizeLimitDialogShowsOnTheCurrentActivity() = runBlocking {
        val controller = org.robolectric.Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java)
        // The theme is set before setup, while the activity is built but not yet created.
        val activity = controller.get().apply { setTheme(com.zoho.livechat.android.R.style.Theme_LiveChat) }
        controller.setup()
        // Called statically with no activity argument; the dialog is expected on the activity just
        // set up.
        MessageRepository.showSizeLimitError()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(com.zoho.livechat.android.R.string.L2),
            dialog.findViewById<android.widget.TextView>(com.zoho.livechat.android.R.id.dialogTitle).text.toString())
    }
}
