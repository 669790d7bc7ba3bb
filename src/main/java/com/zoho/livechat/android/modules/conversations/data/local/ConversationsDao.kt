/*
 * Room queries over the `conversations` table.
 */
package com.zoho.livechat.android.modules.conversations.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zoho.livechat.android.models.SalesIQChat

@Dao
interface ConversationsDao {
    /**
     * REPLACE deletes and rewrites the whole row on a chat_id conflict, so every column comes from
     * the new object; for this reason withLocalFields copies the device-only fields first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(chat: SalesIQChat)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(chats: List<SalesIQChat>)

    /**
     * Returns null when no row has this chat_id.
     */
    @Query("SELECT * FROM conversations WHERE chat_id = :chatId")
    fun get(chatId: String): SalesIQChat?

    @Query("SELECT * FROM conversations WHERE conversation_id = :conversationId")
    fun getByConversationId(conversationId: String): SalesIQChat?

    @Query("UPDATE conversations SET last_message_time = :time WHERE chat_id = :chatId")
    fun updateLastMessageTime(chatId: String, time: Long?)

    /**
     * Returns null both when the row is missing and when its column is null.
     */
    @Query("SELECT last_message_time FROM conversations WHERE chat_id = :chatId")
    fun getLastMessageTime(chatId: String): Long?

    @Query("UPDATE conversations SET send_error_code = :code WHERE conversation_id = :conversationId")
    fun updateSendErrorCode(conversationId: String, code: Int)

    /**
     * Changes nothing when no row has this chat_id; no row is created.
     */
    @Query("UPDATE conversations SET message_count = :count WHERE chat_id = :chatId")
    fun updateMessageCount(chatId: String, count: Int)
}
