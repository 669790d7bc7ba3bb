/*
 * One stored message row of the `messages` table. Text, attachment, responded message, meta,
 * extras and info are kept as JSON text; status is the ordinal of Message.Status.
 */
package com.zoho.livechat.android.modules.messages.data.local.entities

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity

/**
 * Room row identified by the pair of chat_id and message_id, so the same message id may be stored
 * once in each chat. Only chatId, messageType, status and messageId have no default. The JSON
 * columns, sender fields and read flags default to null, and isBot and isTyping default to false.
 * Both times are stored as flat columns of the same row through the embedded Timestamps.
 */
@Entity(tableName = "messages", primaryKeys = ["chat_id", "message_id"])
data class MessageEntity(
    @ColumnInfo(name = "acknowledgement_key") val acknowledgementKey: String? = null,
    @ColumnInfo(name = "conversation_id") val conversationId: String? = null,
    @ColumnInfo(name = "chat_id") val chatId: String,
    @ColumnInfo(name = "message_type") val messageType: String,
    @ColumnInfo(name = "status") val status: Int,
    @ColumnInfo(name = "message_id") val messageId: String,
    @ColumnInfo(name = "client_message_id") val clientMessageId: String? = null,
    @ColumnInfo(name = "message") val message: String? = null,
    @ColumnInfo(name = "sender_id") val senderId: String? = null,
    @ColumnInfo(name = "sender_display_name") val senderDisplayName: String? = null,
    @ColumnInfo(name = "attachment") val attachment: String? = null,
    @ColumnInfo(name = "responded_message") val respondedMessage: String? = null,
    @ColumnInfo(name = "meta") val meta: String? = null,
    @ColumnInfo(name = "extras") val extras: String? = null,
    @ColumnInfo(name = "info") val info: String? = null,
    @ColumnInfo(name = "is_bot") val isBot: Boolean = false,
    @ColumnInfo(name = "is_unread") val isUnread: Boolean? = null,
    @ColumnInfo(name = "read_status") val readStatus: Boolean? = null,
    @ColumnInfo(name = "is_typing") val isTyping: Boolean = false,
    @Embedded val time: Timestamps = Timestamps()
) {
    /**
     * Embedded into the messages row as the client_time and server_time columns. A time that was
     * never set stays at -1, so code ordering or paging by time must treat values of 0 or less as
     * unset.
     */
    data class Timestamps(
        @ColumnInfo(name = "client_time") val clientTime: Long = -1,
        @ColumnInfo(name = "server_time") val serverTime: Long = -1
    )
}
