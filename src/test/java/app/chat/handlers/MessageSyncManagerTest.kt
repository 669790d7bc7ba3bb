/*
 * These tests check MessageSyncManager under Robolectric against the stub server. Message tables
 * are built from JSON with JsonParser, passed to processMessages, and read back through
 * MessageSender and ConversationsLocalDataSource. A bot message whose meta has a typing_delay is
 * first stored as typing and later stops typing, so those tests poll with waitFor instead of
 * asserting at once. Other tests hold the sync mutex so that a run gets cancelled, drive
 * PendingMessageSender on a blocked single thread, and check a full chat-screen round trip that
 * ends with the stub's bot reply.
 */
package app.chat.handlers

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.modules.messages.ui.ChatScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import local.MessageSender
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import parser.JsonParser
import sf.DataSync.Locks.LockProvider
import store.ChatStore
import testing.TestServer
import testing.waitFor
import java.util.Hashtable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class MessageSyncManagerTest {
    private lateinit var manager: MessageSyncManager
    /**
     * A Function0 that does nothing. It is passed as the last argument of every processMessages
     * call.
     */
    private val done = object : kotlin.jvm.functions.Function0<Unit> { override fun invoke() = Unit }

    @Before
    fun setUp() {
        TestServer.configure()
        // The stub server is configured before the manager is created.
        manager = MessageSyncManager(RuntimeEnvironment.getApplication())
    }

    @After
    fun closeScreens() = ChatScreen.closeAll()

    /**
     * Builds a table the way the server's JSON arrives. Passing a delay appends a meta object. For
     * example, table("c", "1", true, 1) parses
     * {"chat_id":"c","message_type":"text","message_id":"1","message":"text
     * 1","is_bot":true,"meta":{"typing_delay":1}}.
     */
    @Suppress("UNCHECKED_CAST")
    private fun table(chatId: String, id: String, bot: Boolean = false, delay: Int? = null) = JsonParser.parse(
        """{"chat_id":"$chatId","message_type":"text","message_id":"$id","message":"text $id","is_bot":$bot""" +
            (delay?.let { ""","meta":{"typing_delay":$it}""" } ?: "") + "}"
    ) as Hashtable<String, Any>

    /**
     * Returns null while the message is not stored.
     */
    private fun row(chatId: String, id: String) = runBlocking { MessageSender.getInstance().findMessage(null, chatId, null, id).data }

    private fun count(chatId: String) = runBlocking { ConversationsLocalDataSource.getInstance().getChat(chatId)!!.messageCount }

    @Test
    fun incomingMessagesAreSavedStoredAndCounted() = runBlocking {
        ConversationsLocalDataSource.getInstance().save(SalesIQChat("in_chat"))
        val tables = listOf(table("in_chat", "1"), table("in_chat", "2"))
        manager.processMessages(tables, null, "in_chat", true, false, done).join()
        // The stored message is the JSON form {"text": ...}, not the raw text from the table.
        assertEquals("{\"text\":\"text 2\"}", row("in_chat", "2")!!.message)
        assertEquals(2, count("in_chat"))
        // processMessages also hands each incoming table to ChatStore.save.
        assertTrue(ChatStore.getInstance().tables.containsAll(tables))
    }

    @Test
    fun aBotMessageTypesThenIsSentAfterItsDelay() {
        runBlocking { manager.processMessages(listOf(table("bot_chat", "b1", bot = true, delay = 1)), null, null, true, false, done).join() }
        // Just after processMessages returns, the bot message is stored as still typing.
        assertEquals(true, row("bot_chat", "b1")!!.isTyping)
        // The 1-second typing_delay runs out well within 3 seconds. The message then stops typing
        // and pendingMessage is cleared.
        assertTrue(waitFor(3) { row("bot_chat", "b1")!!.isTyping == false && manager.pendingMessage == null })
    }

    @Test
    fun onlyTheNewestBotMessagesJobStaysAndEachAnswerIsSentOn() {
        runBlocking { manager.processMessages(listOf(table("two_chat", "b1", bot = true, delay = 1)), null, null, true, false, done).join() }
        val first = manager.syncJob!!
        runBlocking { manager.processMessages(listOf(table("two_chat", "b2", bot = true, delay = 1)), null, null, true, false, done).join() }
        // A newer bot message cancels the job that was waiting out the previous message's delay.
        assertTrue(first.isCancelled)
        // b2 is sent on after its delay, the cancelled b1 after the short wait
        assertTrue(waitFor(5) { row("two_chat", "b1")!!.isTyping == false && row("two_chat", "b2")!!.isTyping == false })
    }

    @Test
    fun aBotAnswerWhoseJobIsCancelledBeforeItStartsStillStopsTyping() {
        // the scope's one thread is busy, so b2 cancels b1's job before that job can start
        val executor = Executors.newSingleThreadExecutor()
        val gate = CountDownLatch(1)
        // This occupies the executor's only thread until the gate opens, so no coroutine launched
        // on scope can start yet.
        executor.execute { gate.await() }
        val scope = CoroutineScope(executor.asCoroutineDispatcher())
        runBlocking {
            // Both run calls return before either job starts. The second one cancels the first job
            // while that job is still queued.
            PendingMessageSender(table("early_chat", "b1", bot = true, delay = 1), "b1", manager).run(scope)
            PendingMessageSender(table("early_chat", "b2", bot = true, delay = 1), "b2", manager).run(scope)
        }
        gate.countDown()
        assertTrue(waitFor(5) { row("early_chat", "b1")!!.isTyping == false && row("early_chat", "b2")!!.isTyping == false })
        executor.shutdown()
    }

    @Test
    fun aCancelledRunIsCountedAndProcessedAgain() = runBlocking {
        ConversationsLocalDataSource.getInstance().save(SalesIQChat("retry_chat"))
        // While the test holds the sync mutex, neither run can save its table. Yet the message
        // count still reaches 1 before the unlock.
        LockProvider.mutex().lock()
        val first = manager.processMessages(listOf(table("retry_chat", "r1")), null, "retry_chat", true, false, done)
        val second = manager.processMessages(listOf(table("retry_chat", "r2")), null, "retry_chat", true, false, done)
        assertTrue(waitFor { count("retry_chat") == 1 })
        LockProvider.mutex().unlock()
        first.join()
        second.join()
        // After the unlock, r1 is still stored and the count reaches 2. The cancelled run was
        // therefore processed again.
        assertTrue(waitFor { row("retry_chat", "r1") != null && count("retry_chat") == 2 })
    }

    @Test
    fun theChatScreenShowsTheBotsAnswerAfterASync() {
        // In a chat of type "bot", the stub server answers the sent text with "You said: "
        // followed by that text.
        val screen = ChatScreen(type = "bot")
        screen.views.messageEditText!!.setText("hi")
        screen.views.sendButton.performClick()
        assertTrue(waitFor { TestServer.server.conversations[screen.chat.convID]!!.isNotEmpty() && screen.fragment.getChatAdapter()!!.messages.any { it.message == "hi" } })
        // The "networkstatus" broadcast starts a sync that brings in the bot's answer. The answer
        // shows as typing first and stops typing within 6 seconds.
        screen.broadcast("networkstatus")
        assertTrue(waitFor { screen.fragment.getChatAdapter()!!.messages.any { it.message == "You said: hi" && it.isTyping == true } })
        assertTrue(waitFor(6) { screen.fragment.getChatAdapter()!!.messages.any { it.message == "You said: hi" && it.isTyping == false } })
    }
}
