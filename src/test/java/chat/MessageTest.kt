/*
 * Checks how Message is read from JSON, how its type and status strings convert, how display-card
 * input rules validate text, and what its factory and copy helpers produce. Parsing uses the Gson
 * from AppModule.getGson(), so that instance decides the key mapping checked here. Every test is
 * plain construction followed by assertions; none touches the repository or the database.
 */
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
        // The payload covers message_uid to uniqueID, read_status to isRead, the nested creator
        // keys lsuid and image_fkey, and upload_file_type as an enum. typing_delay 2 comes back as
        // the Long 2L.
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

    @Test
    fun typeAndStatusStringsMapAsDocumented() {
        assertEquals(Message.MessageType.WidgetInputName, Message.MessageType.from("visitor_name"))
        // Capitalised "Select" falls back to Text, while lowercase "select" in the JSON above
        // parsed as WidgetSingleSelection.
        assertEquals(Message.MessageType.Text, Message.MessageType.from("Select"))
        // "location" also maps to Text, even though Location exists and counts as a visitor type.
        assertEquals(Message.MessageType.Text, Message.MessageType.from("location"))
        assertEquals(Message.MessageType.LoadMore.stringValue, "load_more")
        // LoadMore writes "load_more", but from() does not read it back.
        assertEquals(Message.MessageType.Text, Message.MessageType.from("load_more"))
        assertTrue(Message.MessageType.isVisitorMessageType(Message.MessageType.Location))
        assertFalse(Message.MessageType.isVisitorMessageType(Message.MessageType.InfoMessage))
        assertEquals(Message.Status.Uploading, Message.Status.fromValue("uploading"))
        // A mixed-case "Sent" is not recognised and yields Failure.
        assertEquals(Message.Status.Failure, Message.Status.fromValue("Sent"))
    }

    /**
     * Builds a rule from JSON with the given format and a fixed error "e".
     */
    private fun rule(format: String) = AppModule.getGson().fromJson("""{"format":"$format","error":"e"}""", Message.Meta.DisplayCard.InputValidation::class.java)

    @Test
    fun inputValidationChecksNamedFormatsAndRanges() {
        // Blank input passes the name rule. Email and phone input is trimmed, and the phone rule
        // allows +, spaces and hyphens.
        assertTrue(rule("name").isValid("  "))
        assertTrue(rule("email").isValid(" a@b.co "))
        assertFalse(rule("email").isValid("a@"))
        assertTrue(rule("website").isValid("example.com"))
        assertTrue(rule("phoneno").isValid("+1 555-123-4567"))
        assertFalse(rule("phoneno").isValid("12ab"))
        // An empty string passes the number rule.
        assertTrue(rule("number").isValid(""))
        assertFalse(rule("number").isValid("1a"))
        // digits(min-max) counts digits and rejects letters, and spaces inside the parentheses are
        // tolerated. A single bound, as in digits(4), still accepts "12".
        assertTrue(rule("digits( 3 - 5)").isValid("1234"))
        assertFalse(rule("digits(3-5)").isValid("12"))
        assertFalse(rule("digits(3-5)").isValid("12a4"))
        assertTrue(rule("digits(4)").isValid("12"))
        // length(2-4) counts characters: "abc" (3) passes and "abcde" (5) fails. An unknown format
        // accepts anything.
        assertTrue(rule("length(2-4)").isValid("abc"))
        assertFalse(rule("length(2-4)").isValid("abcde"))
        assertTrue(rule("anything").isValid("abcde"))
    }

    @Test
    fun factoriesAndCopiesBuildNewMessages() {
        val meta = AppModule.getGson().fromJson("""{"form_msg":false,"suggestions":[]}""", Message.Meta::class.java)
        // The numeric id 42 is stored as the string "42".
        val message = Message.createMessageWithMeta("k", "c", "chat", Message.MessageType.Text, Message.Status.Sent, 42, "u", "hi", 1, 2, "s", "Ann", meta)
        assertEquals("42" to "Ann", message.id to message.displayName)
        assertFalse(message.isSuggestionForm)
        // Sets canHandOff and leaves isFormMessage false as parsed.
        val handOff = Message.Meta.copyWithCanHandOff(meta, true)
        assertEquals(true to false, handOff.canHandOff to handOff.isFormMessage)
        assertTrue(Message.copyWithMeta(message, meta.copy(isFormMessage = true)).isSuggestionForm)
        assertEquals(Message.Status.Failure, Message.copyWithStatus(message, Message.Status.Failure).status)
        assertTrue(Message.copyWithIsBot(message, true).isBot)
        val responded = Message.createMessageWithResponse("k", null, "chat", Message.MessageType.Text, Message.Status.Sent, 1, "", null, 0, 0, null, null, Message.RespondedMessage(id = "r"))
        assertEquals("r", responded.respondedMessage?.id)
        // With time arguments 0 and -1 the formatted time is empty. The message above, built with
        // 1 and 2, gives a non-empty one.
        assertEquals("", Message.createMessage(null, null, "c", Message.MessageType.Text, Message.Status.Sent, 1, "", null, 0, -1, null, null).formattedTime)
        assertTrue(message.formattedTime.isNotEmpty())
    }

    @Test
    fun respondedValuesCompareByValueAndLabel() {
        val value = Message.RespondedMessage.Value("x", "X")
        assertEquals(value, Message.RespondedMessage.Value("x", "X"))
        assertEquals(Message.RespondedMessage.Value(null, "X"), Message.RespondedMessage.Value(null, "X"))
        // A null label adds nothing, so the hash is 31 * "x".hashCode() = 31 * 120 = 3720.
        assertEquals(31 * "x".hashCode(), Message.RespondedMessage.Value("x", null).hashCode())
        // Collects the second field of each value and skips the null one from Value("y", null).
        assertEquals(listOf("X"), Message.RespondedMessage.Value.collectValueStrings(listOf(value, Message.RespondedMessage.Value("y", null))))
        // Attaching an empty Attachment leaves the url null.
        assertNull(Message.copyWithAttachment(Message.createMessage(null, null, "c", Message.MessageType.Text, Message.Status.Sent, 1, "", null, 0, 0, null, null), Message.Attachment()).attachment?.url)
    }
}
