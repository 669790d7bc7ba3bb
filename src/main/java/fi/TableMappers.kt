/*
 * Turns an incoming message table (keys as in a message payload, see chat.Message) into a stored
 * message row with the given message id, or null when the table is no valid message.
 */
package fi

import app.di.AppModule
import chat.Message
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import mappers.toMessageEntity
import java.util.Hashtable

fun Hashtable<String, Any>.toMessageEntity(messageId: String): MessageEntity? = runCatching {
    val gson = AppModule.getGson()
    val payload = gson.toJsonTree(this).asJsonObject.apply {
        addProperty("message_id", messageId)
        // a received message has arrived, so it counts as sent unless the table says otherwise
        if (!has("status")) addProperty("status", "sent")
        if (!has("message_uid")) addProperty("message_uid", "")
    }
    // copy() runs the constructor's checks, so a table without chat_id or message_type gives null
    gson.fromJson(payload, Message::class.java).copy().toMessageEntity(gson)
}.getOrNull()
