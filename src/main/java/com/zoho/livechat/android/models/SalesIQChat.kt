/*
 * One conversation as the library keeps it: stored in the `conversations` table and read the same
 * way from the server's answers. chid is the chat's id, convID the server's conversation id.
 */
package com.zoho.livechat.android.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

@Entity(tableName = "conversations")
data class SalesIQChat(
    @PrimaryKey @ColumnInfo(name = "chat_id") @SerializedName("chat_id") var chid: String,
    @ColumnInfo(name = "conversation_id") @SerializedName("id") var convID: String? = null,
    @ColumnInfo(name = "visitor_id") @SerializedName("visitor_id") var visitorid: String? = null,
    @ColumnInfo(name = "r_chat_id") @SerializedName("r_chat_id") var rchatid: String? = null,
    @ColumnInfo(name = "status") @SerializedName("status") var status: Int = 0,
    @ColumnInfo(name = "title") @SerializedName("title") var title: String? = null,
    @ColumnInfo(name = "type") @SerializedName("type") var type: String? = null,
    @ColumnInfo(name = "attender_name") @SerializedName("attender_name") var attenderName: String? = null,
    @ColumnInfo(name = "waiting_timer_start_time") @SerializedName("waiting_timer_start_time") var waitingTimerStartTime: Long = 0,
    @ColumnInfo(name = "queue_position") @SerializedName("queue_position") var queuePosition: Int = 0,
    @ColumnInfo(name = "archived") @SerializedName("archived") var archived: Boolean = false,
    @ColumnInfo(name = "mute_duration") @SerializedName("mute_duration") var muteDuration: Int? = null,
    @ColumnInfo(name = "message_count") var messageCount: Int = 0,
    @ColumnInfo(name = "last_message_time") var lastMessageTime: Long? = null,
    @ColumnInfo(name = "send_error_code") var sendErrorCode: Int? = null
) {
    /** The queue is shown while the visitor has a place in it. */
    fun canShowQueue(): Boolean = queuePosition > 0
}
