/*
 * The chat's message rows, newest first (the list is drawn bottom up): a text bubble per message
 * (an attachment's file name when the message has no text), a typing row while a message is
 * still being typed, and the load-more row that the list ends with while older pages exist.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.chat.holder.LoadMoreViewHolder
import app.chat.holder.PlaceholderViewHolder
import app.chat.holder.TextMessageViewHolder
import chat.Message
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import livechat.listener.AttachmentListener

internal class ChatAdapter(private val listener: AttachmentListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var chat: SalesIQChat? = null
    var messages: List<Message> = emptyList()
        private set

    fun updateChat(chat: SalesIQChat?) {
        this.chat = chat
    }

    fun setMessages(messages: List<Message>) {
        this.messages = messages
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = messages.size

    override fun getItemViewType(position: Int): Int {
        val message = messages[position]
        return when {
            message.messageType == Message.MessageType.LoadMore -> LOAD_MORE
            message.isTyping == true -> TYPING
            message.sender != null && message.sender == chat?.visitorid -> OUTGOING
            else -> INCOMING
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            LOAD_MORE -> LoadMoreViewHolder(inflater.inflate(R.layout.siq_item_load_more, parent, false), listener)
            TYPING -> PlaceholderViewHolder(inflater.inflate(R.layout.siq_item_typing, parent, false))
            else -> TextMessageViewHolder(inflater.inflate(R.layout.siq_item_text_message, parent, false), viewType == INCOMING, listener)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            // a message without text (an attachment) shows its file name, so that a recycled row
            // never keeps another message's text
            is TextMessageViewHolder -> messages[position].let { message ->
                holder.bind(chat, if (message.message.isNullOrEmpty()) message.copy(message = message.attachment?.fileName.orEmpty()) else message)
            }
            is LoadMoreViewHolder -> holder.showMessage(messages[position])
        }
    }

    companion object {
        const val INCOMING = 0
        const val OUTGOING = 1
        const val TYPING = 2
        const val LOAD_MORE = 3
    }
}
