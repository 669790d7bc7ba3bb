/*
 * These tests check the conversation use cases against ConversationsRepositoryImpl, the local
 * store and the stub server under Robolectric. Each test creates a conversation with
 * ConversationCreator and acts on it with one use case. It then checks the local copy through
 * LiveChatUtil, or changes the stub server's conversations map to act as the server. Archiving and
 * refreshing finish in the background, so their results are polled with waitFor.
 * TestServer.configure runs before each test, and some tests call it again to switch visitor or
 * screen name. That checks that conversations are scoped to both.
 */
package app.conversation

import app.conversation.usecase.ConversationArchiver
import app.conversation.usecase.ConversationCreator
import app.conversation.usecase.ConversationEditor
import app.conversation.usecase.ConversationExistenceChecker
import app.conversation.usecase.ConversationMuter
import app.conversation.usecase.ConversationRefresher
import app.conversation.usecase.ConversationStatusFetcher
import app.conversation.usecase.ConversationUpdater
import app.repository.MessageRepositoryImpl
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.ConversationsRepositoryImpl
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.runBlocking
import livechat.settings.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.TestServer
import testing.waitFor
import tracking.EventTracker

@RunWith(RobolectricTestRunner::class)
class ConversationUseCasesTest {
    /**
     * A getter, so each access fetches the repository singleton again.
     */
    private val repository get() = ConversationsRepositoryImpl.getInstance()

    @Before
    fun setUp() = TestServer.configure()

    /**
     * Creates a chat of type "support" titled "Billing" and returns the created conversation.
     */
    private fun create() = runBlocking { ConversationCreator(repository).create("user", "support", "op1", "room1", "Billing").data }

    private fun local(chatId: String) = runBlocking { LiveChatUtil.getChat(chatId)!! }

    @Test
    fun createdConversationsAreFoundLocally() = runBlocking {
        val chat = create()
        assertEquals("Billing", LiveChatUtil.getChat(chat.chid)!!.title)
        assertEquals(chat.chid, LiveChatUtil.getChatFromConvID(chat.convID)!!.chid)
        assertEquals("v1", chat.visitorid)
        val missing = ConversationCreator(repository).create("", "support", "op1", "room1", null)
        // The stub rejects an empty chat type with status 400. The error message starts with the
        // status code, followed by the server's text.
        assertTrue(missing.error!!.message!!.startsWith("400: chat_type is missing"))
    }

    @Test
    fun editingRenamesTheConversation() = runBlocking {
        val chat = create()
        assertTrue(ConversationEditor(repository).edit(chat.convID!!, "Refunds", true, false, null, "red", null).isSuccess)
        assertEquals("Refunds", local(chat.chid).title)
        // Editing an unknown conversation id fails instead of creating one.
        assertFalse(ConversationEditor(repository).edit("conv_none", "x", true, false, null, null, null).isSuccess)
    }

    @Test
    fun archivingFinishesInTheBackground() {
        val chat = create()
        // archive reports success before the local copy is marked archived, so the flag is polled.
        assertTrue(ConversationArchiver(repository).archive(chat.chid).isSuccess)
        assertTrue(waitFor { local(chat.chid).archived })
    }

    @Test
    fun mutingKeepsTheDurationAndRefusesANegativeOne() = runBlocking {
        val chat = create()
        assertTrue(ConversationMuter(repository).mute(chat.chid, 60).isSuccess)
        assertEquals(60, local(chat.chid).muteDuration)
        // A negative mute duration is refused.
        assertFalse(ConversationMuter(repository).mute(chat.chid, -1).isSuccess)
    }

    /**
     * These three fields exist only on the device. Updates from the server must leave them as they
     * are.
     */
    private val SalesIQChat.localFields get() = Triple(messageCount, lastMessageTime, sendErrorCode)

    @Test
    fun theServersUpdatesKeepTheFieldsOnlyTheDeviceHas() {
        val chat = create()
        val kept = Triple(1, 1797471077987L, 400)
        // The device-only values are written straight into the local store. Both the mute and the
        // later refresh are then checked for keeping them.
        runBlocking { ConversationsLocalDataSource.getInstance().save(local(chat.chid).copy(messageCount = 1, lastMessageTime = 1797471077987L, sendErrorCode = 400)) }
        runBlocking { ConversationMuter(repository).mute(chat.chid, 60) }
        assertEquals(60 to kept, local(chat.chid).let { it.muteDuration to it.localFields })
        // Changing the stub's record directly acts as a rename made on another device.
        TestServer.server.conversations[chat.convID]!!["title"] = "Renamed elsewhere"
        assertTrue(ConversationRefresher(repository).refresh().isSuccess)
        assertTrue(waitFor { local(chat.chid).title == "Renamed elsewhere" })
        assertEquals(kept, local(chat.chid).localFields)
    }

    @Test
    fun aConversationIsSeenOnlyByTheScreenAndVisitorThatCreatedIt() {
        val mine = create()
        // From here on, requests come from visitor "v2", so the second conversation belongs to a
        // different visitor.
        TestServer.configure(visitorId = "v2")
        val theirs = create()
        listOf(mine, theirs).forEach { TestServer.server.conversations[it.convID]!!["title"] = "Renamed" }
        ConversationRefresher(repository).refresh()
        assertTrue(waitFor { local(theirs.chid).title == "Renamed" })
        // Under v2, the refresh picks up the rename of v2's own conversation, while v1's
        // conversation keeps its old title.
        assertEquals("Billing", local(mine.chid).title)
        assertFalse(runBlocking { ConversationExistenceChecker(repository).exists(listOf(mine.convID!!)).data })
        // Under another screen name, even v1's own conversation is not found, and the mute fails
        // with a 404.
        TestServer.configure(screenName = "other")
        assertTrue(runBlocking { ConversationMuter(repository).mute(mine.chid, 60) }.error!!.message!!.startsWith("404"))
    }

    @Test
    fun existenceIsTrueOnlyWhenEveryIdExists() = runBlocking {
        val chat = create()
        assertTrue(ConversationExistenceChecker(repository).exists(listOf(chat.convID!!)).data)
        // A single unknown id makes the whole result false.
        assertFalse(ConversationExistenceChecker(repository).exists(listOf(chat.convID!!, "conv_none")).data)
    }

    @Test
    fun theWaitingMessageFollowsTheQueue() {
        val chat = create()
        val fetcher = ConversationStatusFetcher(repository)
        assertEquals("An operator will be with you shortly.", fetcher.fetchStatus(chat.chid, ConversationStatusFetcher.ChatStatusKind.WaitingMessage).data)
        // With a queue_position set, the stub's waiting message changes from the generic text to
        // "You are number 3 in the queue."
        TestServer.server.conversations[chat.convID]!!["queue_position"] = 3
        assertEquals("You are number 3 in the queue.", fetcher.fetchStatus(chat.chid, ConversationStatusFetcher.ChatStatusKind.WaitingMessage).data)
        assertFalse(fetcher.fetchStatus("chat_none", ConversationStatusFetcher.ChatStatusKind.WaitingMessage).isSuccess)
    }

    @Test
    fun updatingChangesTheType() = runBlocking {
        val chat = create()
        assertTrue(ConversationUpdater(repository).update(chat.chid, "bot").isSuccess)
        assertEquals("bot", local(chat.chid).type)
    }

    @Test
    fun exceptionsAreReportedAsEvents() = runBlocking {
        // readMessage for "m_event" runs with READ_RECEIPT set to false. The resulting exception
        // reaches the stub server as an "exception" event naming the message. The setting is reset
        // to null afterwards.
        SettingsManager.getInstance().put(SettingsManager.READ_RECEIPT, false)
        MessageRepositoryImpl.getInstance(RuntimeEnvironment.getApplication()).readMessage("c", "m_event")
        SettingsManager.getInstance().put(SettingsManager.READ_RECEIPT, null)
        assertTrue(TestServer.server.events.any { it["type"] == "exception" && it["message"].toString().contains("m_event") })
        // Sending an event for the screen "acme" fails on the stub server, so isSuccess is false.
        assertFalse(EventTracker.getInstance().sendEvent("acme").isSuccess)
    }
}
