/*
 * A message as the server sends it in a page of messages.
 */
package models

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Gson fills each field from the JSON key named in its SerializedName. Only id is declared
 * non-null. attachment, meta and responded_message are kept as raw JsonElement trees, so this
 * class does not fix their shape and whoever reads the message must interpret them.
 */
data class RemoteMessage(
    @SerializedName("id") val id: String,
    @SerializedName("client_message_id") val clientMessageId: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("sender") val sender: String? = null,
    @SerializedName("sender_name") val senderName: String? = null,
    @SerializedName("time") val time: Long = 0,
    @SerializedName("is_bot") val isBot: Boolean? = null,
    @SerializedName("attachment") val attachment: JsonElement? = null,
    @SerializedName("meta") val meta: JsonElement? = null,
    @SerializedName("responded_message") val respondedMessage: JsonElement? = null
)
