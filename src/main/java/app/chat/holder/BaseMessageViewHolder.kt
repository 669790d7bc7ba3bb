/*
 * What every message row shares: which side the bubble is on, the widest a bubble may be, the
 * message text style, and the delivery status icon.
 */
package app.chat.holder

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import chat.Message
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import livechat.core.AppPreferences
import livechat.util.ViewUtils

internal abstract class BaseMessageViewHolder(itemView: View, isIncoming: Boolean) : RecyclerView.ViewHolder(itemView) {
    val isOutgoing = !isIncoming

    var chat: SalesIQChat? = null
        private set
    var message: Message? = null
        private set

    open fun bind(chat: SalesIQChat?, message: Message) {
        this.chat = chat
        this.message = message
        // outgoing bubbles are blue on the end side, incoming ones light grey on the start side
        itemView.findViewById<View>(R.id.siq_message_layout)?.let { bubble ->
            ViewUtils.setRoundedBackground(bubble, if (isOutgoing) Color.rgb(21, 101, 192) else Color.rgb(236, 239, 241))
            (bubble.layoutParams as? LinearLayout.LayoutParams)?.gravity = if (isOutgoing) Gravity.END else Gravity.START
        }
    }

    /** Three quarters of the screen's width. */
    fun getMaxBubbleWidth(): Int = itemView.resources.displayMetrics.widthPixels * 3 / 4

    fun applyTextStyle(textView: TextView) {
        textView.typeface = AppPreferences.getTypeface()
        textView.setLineSpacing(AppPreferences.dpToPx(2f).toFloat(), 1f)
    }

    /** Grey while sending or uploading, blue once sent, green once read, red on failure. */
    fun updateStatusIcon(statusImage: ImageView, messageStatus: Message.Status, readStatus: Boolean) {
        statusImage.setImageResource(R.drawable.siq_message_status)
        val color = when (messageStatus) {
            Message.Status.Sending, Message.Status.Uploading -> Color.GRAY
            Message.Status.Sent -> if (readStatus) Color.rgb(46, 160, 67) else Color.rgb(33, 118, 243)
            Message.Status.Failure -> Color.RED
        }
        statusImage.imageTintList = ColorStateList.valueOf(color)
        statusImage.tag = messageStatus
    }
}
