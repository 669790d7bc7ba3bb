/*
 * What the chat rows report to the chat screen.
 */
package livechat.listener

import chat.Message

interface AttachmentListener {
    fun onMessageLongClick(message: Message)

    fun onLoadMore(message: Message)
}
