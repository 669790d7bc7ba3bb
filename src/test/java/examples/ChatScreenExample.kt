package examples

import com.zoho.livechat.android.modules.messages.ui.ChatScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.postToServer
import testing.waitFor

/**
 * The host app's part, on the Robolectric host against the stub chat server: creates a conversation
 * through the library, starts ChatActivity for it, sends a message, and prints what the screen shows.
 * Run: mvn -B test -Dtest=ChatScreenExample
 */
@RunWith(RobolectricTestRunner::class)
class ChatScreenExample {
    @Test
    fun showTheChatScreen() {
        val screen = ChatScreen(type = "bot")
        postToServer(screen.chat.convID!!, "welcome", "Welcome! How can we help?")
        screen.views.messageEditText!!.setText("Where is my order?")
        screen.views.sendButton.performClick()
        waitFor { screen.fragment.getChatAdapter()!!.messages.count { it.isTyping == false } >= 4 }
        println("Chat screen: ${screen.activity.toolbar.title} (chat ${screen.chat.chid})")
        screen.fragment.getChatAdapter()!!.messages.reversed().forEach { println("  [${it.status}] ${it.sender}: ${it.message}") }
        println("  input enabled: ${screen.views.sendButton.isEnabled}")
        ChatScreen.closeAll()
    }
}
