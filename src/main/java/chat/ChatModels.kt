/*
 * Small chat values: the outcome of a message sync, one message's upload progress, and the kind of
 * file a message uploads.
 */
package chat

/**
 * hasMore tells that older pages exist; isHistoryComplete that one bottom load brought the whole
 * chat.
 */
data class ChatState(val hasMore: Boolean, val isHistoryComplete: Boolean)

data class MessageProgress(val messageId: String, val progress: Int)

enum class UploadFileType { Text, Image }
