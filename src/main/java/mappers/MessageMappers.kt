/*
 * Converts between stored message rows, library messages and the server's messages. A row keeps
 * the text as {"text": ...} and the nested parts as Gson JSON, and its status as the ordinal of
 * Message.Status.
 */
package mappers

import android.app.Application
import app.di.AppModule
import chat.Message
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.provider.MobilistenInitProvider
import extensions.fromJsonOrNull
import livechat.settings.SettingsManager
import models.RemoteMessage

/**
 * Takes the text field of the stored JSON, so {"text":"hi"} gives hi. When the string parses to no
 * object, or its text is absent or JSON null, the stored string itself comes back. Null stays
 * null.
 */
private fun textOf(json: String?, gson: Gson): String? =
    json?.let { gson.fromJsonOrNull(it, JsonObject::class.java)?.get("text")?.takeIf { t -> !t.isJsonNull }?.asString ?: it }

/** Message text as a stored row keeps it: {"text": ...}. */
fun wrapText(text: String?): String? = text?.let { JsonObject().apply { addProperty("text", it) }.toString() }

/**
 * A status ordinal outside Message.Status, such as -1, becomes Failure. A missing clientMessageId
 * becomes an empty uniqueID, which toMessageEntity turns back into null. senderDisplayName fills
 * both senderName and displayName. Each JSON part that is null or fails to parse gives a null
 * field. serverTime and clientTime come from the row's Timestamps, which toMessageEntity rebuilds
 * as Timestamps(clientTime, serverTime).
 */
fun MessageEntity.toMessage(application: Application, gson: Gson): Message = Message(
    acknowledgementKey = acknowledgementKey,
    conversationId = conversationId,
    chatId = chatId,
    messageType = Message.MessageType.from(messageType),
    status = Message.Status.values().getOrElse(status) { Message.Status.Failure },
    id = messageId,
    uniqueID = clientMessageId ?: "",
    message = textOf(message, gson),
    serverTime = time.serverTime,
    clientTime = time.clientTime,
    sender = senderId,
    senderName = senderDisplayName,
    displayName = senderDisplayName,
    attachment = gson.fromJsonOrNull(attachment, Message.Attachment::class.java),
    meta = gson.fromJsonOrNull(meta, Message.Meta::class.java),
    respondedMessage = gson.fromJsonOrNull(respondedMessage, Message.RespondedMessage::class.java),
    isBot = isBot,
    isRead = readStatus,
    isTyping = isTyping,
    extras = gson.fromJsonOrNull(extras, Message.Extras::class.java),
    info = gson.fromJsonOrNull(info, Message.Info::class.java)
)

/**
 * Keeps the list's order and size, with one Message per row.
 */
fun List<MessageEntity>.toMessages(application: Application, gson: Gson): List<Message> = map { it.toMessage(application, gson) }

/**
 * A message read by Gson may lack the fields its constructor defaults, so a missing status counts
 * as Sending.
 */
fun Message.toMessageEntity(gson: Gson): MessageEntity = MessageEntity(
    acknowledgementKey = acknowledgementKey,
    conversationId = conversationId,
    chatId = chatId,
    messageType = messageType.stringValue,
    status = ((status as Message.Status?) ?: Message.Status.Sending).ordinal,
    messageId = id,
    clientMessageId = (uniqueID as String?)?.takeIf { it.isNotEmpty() },
    message = wrapText(message),
    senderId = sender,
    senderDisplayName = senderName ?: displayName,
    attachment = attachment?.let { gson.toJson(it) },
    respondedMessage = respondedMessage?.let { gson.toJson(it) },
    meta = meta?.let { gson.toJson(it) },
    extras = extras?.let { gson.toJson(it) },
    info = info?.let { gson.toJson(it) },
    isBot = isBot,
    readStatus = isRead,
    isTyping = isTyping == true,
    time = MessageEntity.Timestamps(clientTime, serverTime)
)

/**
 * Keeps order and size. In a round trip with toMessage, a null isTyping is stored as false and
 * senderName wins over displayName. The text is also wrapped again, so a row whose raw message was
 * not wrapped JSON is stored wrapped after one trip.
 */
fun List<Message>.toMessageEntities(gson: Gson): List<MessageEntity> = map { it.toMessageEntity(gson) }

/**
 * Server messages become Sent rows of the chat; those that another sender wrote start unread.
 */
fun List<RemoteMessage>.toLocalEntities(
    application: Application,
    acknowledgementKey: String?,
    conversationId: String?,
    chatId: String,
    uniqueId: String?,
    senderId: String?,
    gson: Gson
): List<MessageEntity> = map { remote ->
    MessageEntity(
        acknowledgementKey = acknowledgementKey,
        conversationId = conversationId,
        chatId = chatId,
        messageType = remote.type ?: Message.MessageType.Text.stringValue,
        status = Message.Status.Sent.ordinal,
        messageId = remote.id,
        clientMessageId = remote.clientMessageId ?: uniqueId,
        message = wrapText(remote.message),
        senderId = remote.sender,
        senderDisplayName = remote.senderName,
        attachment = remote.attachment?.toString(),
        respondedMessage = remote.respondedMessage?.toString(),
        meta = remote.meta?.toString(),
        isBot = remote.isBot == true,
        isUnread = remote.sender != senderId,
        time = MessageEntity.Timestamps(remote.time, remote.time)
    )
}

/**
 * The stored-row mapping for the repository's cached flows.
 */
object MessageMapper {
    /**
     * Uses the provider's application with !!, so it throws NullPointerException when called
     * before the application exists. The rows map in order through toMessages with the shared
     * Gson.
     */
    @JvmStatic
    fun toMessages(
        entities: List<MessageEntity>,
        settings: SettingsManager,
        conversationsLocalDataSource: ConversationsLocalDataSource
    ): List<Message> = entities.toMessages(MobilistenInitProvider.application()!!, AppModule.getGson())
}
