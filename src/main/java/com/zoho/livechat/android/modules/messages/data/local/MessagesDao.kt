/*
 * Room queries over the `messages` table. Lists come oldest first, by server time when the server
 * has set one and by client time otherwise.
 */
package com.zoho.livechat.android.modules.messages.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import kotlinx.coroutines.flow.Flow

/**
 * Rows are ordered by server_time when it is above zero and by client_time otherwise. For example,
 * rows (server 0, client 500) and (server 300, client 900) sort as 300 and then 500. The string is
 * appended to queries, so it must start with a space, and a DESC after it gives newest first.
 */
private const val BY_TIME = " ORDER BY CASE WHEN server_time > 0 THEN server_time ELSE client_time END"

/**
 * Room generates the implementation; each method that is not a Flow blocks its calling thread.
 */
@Dao
interface MessagesDao {
    /**
     * REPLACE deletes any row with the same primary key and inserts the new one, so every column
     * comes from the new entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: MessageEntity)

    /**
     * IGNORE leaves an existing row untouched and returns -1; otherwise the new row's rowid is
     * returned.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertIfAbsent(entity: MessageEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: List<MessageEntity>)

    /**
     * Matches by primary key and returns the number of rows changed, which is 0 when the row does
     * not exist; nothing is inserted.
     */
    @Update
    fun update(entity: MessageEntity): Int

    /**
     * The Flow emits again each time the messages table changes.
     */
    @Query("SELECT * FROM messages$BY_TIME")
    fun observeAll(): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages$BY_TIME")
    fun getAll(): List<MessageEntity>

    /**
     * A null type removes the type filter, so every message of the chat is returned.
     */
    @Query("SELECT * FROM messages WHERE chat_id = :chatId AND (:type IS NULL OR message_type = :type)$BY_TIME")
    fun observe(type: String?, chatId: String): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE chat_id = :chatId AND (:type IS NULL OR message_type = :type)$BY_TIME")
    fun get(type: String?, chatId: String): List<MessageEntity>

    /**
     * A null chatId covers every chat.
     */
    @Query("SELECT * FROM messages WHERE (:chatId IS NULL OR chat_id = :chatId) AND message_type = :type$BY_TIME")
    fun observeByType(chatId: String?, type: String): Flow<List<MessageEntity>>

    /**
     * An empty types list matches no rows.
     */
    @Query("SELECT * FROM messages WHERE chat_id = :chatId AND message_type IN (:types)$BY_TIME")
    fun getByTypes(chatId: String, types: List<String>): List<MessageEntity>

    @Query("SELECT COUNT(*) FROM messages WHERE chat_id = :chatId AND message_type = :type")
    fun count(chatId: String, type: String): Int

    /**
     * A null chatId searches every chat. With no ORDER BY, which row comes back is unspecified
     * when the same message_id exists in several chats.
     */
    @Query("SELECT * FROM messages WHERE (:chatId IS NULL OR chat_id = :chatId) AND message_id = :messageId LIMIT 1")
    fun find(chatId: String?, messageId: String): MessageEntity?

    @Query("SELECT * FROM messages WHERE (:chatId IS NULL OR chat_id = :chatId)$BY_TIME LIMIT 1")
    fun first(chatId: String?): MessageEntity?

    @Query("SELECT * FROM messages WHERE (:chatId IS NULL OR chat_id = :chatId)$BY_TIME DESC LIMIT 1")
    fun last(chatId: String?): MessageEntity?

    @Query("SELECT * FROM messages WHERE chat_id = :chatId AND (:status IS NULL OR status = :status)$BY_TIME DESC LIMIT 1")
    fun lastInChat(chatId: String, status: Int?): MessageEntity?

    @Query("SELECT * FROM messages WHERE acknowledgement_key = :key AND (:status IS NULL OR status = :status)$BY_TIME DESC LIMIT 1")
    fun lastByKey(key: String, status: Int?): MessageEntity?

    @Query("UPDATE messages SET status = :status WHERE chat_id = :chatId AND message_id = :messageId")
    fun updateStatus(chatId: String, messageId: String, status: Int)

    /**
     * Sets the same status on every message of this type in the chat.
     */
    @Query("UPDATE messages SET status = :status WHERE chat_id = :chatId AND message_type = :type")
    fun updateStatusByType(chatId: String, type: String, status: Int)

    /**
     * When all is true, every message of the chat is marked read and messageId is ignored, though
     * it must still be passed.
     */
    @Query("UPDATE messages SET is_unread = 0 WHERE chat_id = :chatId AND (:all OR message_id = :messageId)")
    fun markAsRead(chatId: String, messageId: String, all: Boolean)

    /**
     * Sets read_status, which is separate from the is_unread flag that markAsRead clears.
     */
    @Query("UPDATE messages SET read_status = :read WHERE chat_id = :chatId AND message_id = :messageId")
    fun updateReadStatus(chatId: String, messageId: String, read: Boolean)

    @Query("UPDATE messages SET responded_message = :json WHERE chat_id = :chatId AND message_id = :messageId")
    fun updateRespondedMessage(chatId: String, messageId: String, json: String?)

    @Query("UPDATE messages SET message = :json WHERE chat_id = :chatId AND message_id = :messageId")
    fun updateText(chatId: String, messageId: String, json: String?)

    @Query("UPDATE messages SET extras = :json WHERE chat_id = :chatId AND message_id = :messageId")
    fun updateExtras(chatId: String, messageId: String, json: String?)

    @Query("DELETE FROM messages WHERE chat_id = :chatId AND message_id = :messageId")
    fun delete(chatId: String, messageId: String)

    @Query("DELETE FROM messages WHERE chat_id = :chatId AND message_id IN (:messageIds)")
    fun deleteAll(chatId: String, messageIds: List<String>)

    @Query("DELETE FROM messages WHERE chat_id = :chatId")
    fun deleteChat(chatId: String)

    @Query("DELETE FROM messages WHERE chat_id = :chatId AND message_type = :type")
    fun deleteByType(chatId: String, type: String)

    /**
     * Deletes only rows with a server time strictly before time; rows whose server_time is 0 are
     * never deleted here.
     */
    @Query("DELETE FROM messages WHERE chat_id = :chatId AND server_time > 0 AND server_time < :time")
    fun deleteOlderThan(chatId: String, time: Long)

    /**
     * Empties the table for every chat.
     */
    @Query("DELETE FROM messages")
    fun clear()
}
