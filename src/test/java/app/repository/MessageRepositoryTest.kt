package app.repository

import org.robolectric.RuntimeEnvironment
import android.app.Application
import app.message.usecase.ChatMessageProvider
import app.message.usecase.ChatMessageQuery
import app.message.usecase.MessageLoaderPaged
import app.message.usecase.MessageSender
import app.message.usecase.MessageSentChecker
import chat.Message
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.ConversationsRepositoryImpl
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import local.MessageSender as LocalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.TestServer

@RunWith(RobolectricTestRunner::class)
class MessageRepositoryTest {
    private lateinit var repository: MessageRepositoryImpl
    private val store get() = LocalStore.getInstance()

    @Before
    fun setUp() {
        TestServer.configure()
        repository = MessageRepositoryImpl.getInstance(RuntimeEnvironment.getApplication())
    }

    private fun newChat(type: String = "user"): SalesIQChat = runBlocking {
        ConversationsRepositoryImpl.getInstance().create(type, "room", "op1", "r1", "Help").data
    }

    private fun stored(chat: SalesIQChat, id: String) = runBlocking { store.findMessage(null, chat.chid, null, id).data }

    @Test
    fun sendingTextStoresTheMessageAndMarksItSent() = runBlocking {
        val chat = newChat()
        val result = MessageSender(repository).send("v1", chat.chid, chat.convID!!, "100", "hello")
        assertTrue(result.isSuccess)
        val row = stored(chat, "100")!!
        assertEquals(Message.Status.Sent.ordinal, row.status)
        assertEquals("{\"text\":\"hello\"}", row.message)
    }

    @Test
    fun aRejectedSendIsMarkedFailedAndItsCodeKept() = runBlocking {
        val ghost = SalesIQChat("ghost_chat", convID = "ghost_conv")
        ConversationsLocalDataSource.getInstance().save(ghost)
        val result = MessageSender(repository).send("v1", ghost.chid, ghost.convID!!, "101", "hello")
        assertFalse(result.isSuccess)
        assertEquals(Message.Status.Failure.ordinal, stored(ghost, "101")!!.status)
        assertEquals(404, ConversationsLocalDataSource.getInstance().getChat("ghost_chat")!!.sendErrorCode)
    }

    @Test
    fun sendingWithoutScreenNameFailsBeforeStoring() = runBlocking {
        TestServer.configure(screenName = null)
        val chat = SalesIQChat("no_screen")
        assertFalse(MessageSender(repository).send("v1", chat.chid, "c", "102", "hello").isSuccess)
        assertEquals(null, stored(chat, "102"))
    }
}
