package chat

import app.di.AppModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageTest {
    @Test
    fun payloadKeysAndAlternatesAreRead() {
        val json = """{"chat_id":"c1","message_type":"select","status":"sent","message_id":"m1","message_uid":"u1",
            "message":"hi","is_bot":true,"read_status":true,"info":{"is_editable":true},
            "meta":{"typing_delay":2,"hand_off":false,"input_card":{"type":"email","values":[]},"creator":{"lsuid":"7","image_fkey":"k"}},
            "extras":{"local_file_size":5,"upload_file_type":"Image"}}"""
        val message = AppModule.getGson().fromJson(json, Message::class.java)
        assertEquals(Message.MessageType.WidgetSingleSelection, message.messageType)
        assertEquals(Message.Status.Sent, message.status)
        assertEquals("u1", message.uniqueID)
        assertEquals(true, message.isRead)
        assertEquals(true, message.info?.isEditable)
        assertEquals(2L, message.meta?.typingDelay)
        assertEquals("7", message.meta?.creator?.id)
        assertEquals("k", message.meta?.creator?.imageFileKey)
        assertEquals(UploadFileType.Image, message.extras?.uploadFileType)
        assertTrue(message.isAwaitingInput)
    }
}
