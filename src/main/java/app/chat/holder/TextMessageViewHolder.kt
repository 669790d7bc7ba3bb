/*
 * Binds a single text chat message into its bubble on top of the shared BaseMessageViewHolder
 * setup. bind recomputes widths, visibility and styling on every call, so a recycled holder
 * carries none of these over from its previous message. It then picks incoming or outgoing
 * styling, lays out the status row for the text direction, and sets the formatted text, time and
 * long-press handler. Content-moderated outgoing messages get an extra indicator icon, narrower
 * text and secondary-colour text, and long presses go to the listener's onMessageLongClick.
 */
package app.chat.holder

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import chat.Message
import com.zoho.livechat.android.R.attr as LiveChatAttrs
import com.zoho.livechat.android.R.id as LiveChatIds
import com.zoho.livechat.android.R.style as LiveChatStyles
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.ui.MessageTextFormatter
import com.zoho.livechat.android.ui.customviews.MobilistenFlexboxLayout
import com.zoho.livechat.android.utils.ToastUtils
import livechat.core.AppPreferences
import livechat.listener.AttachmentListener
import livechat.util.formatMessage
import ui.ColorUtils

internal class TextMessageViewHolder(
    itemView: View,
    isIncoming: Boolean,
    private val listener: AttachmentListener?
) : BaseMessageViewHolder(itemView, isIncoming) {

    private val messageLayout: MobilistenFlexboxLayout = itemView.findViewById(LiveChatIds.siq_message_layout)
    private val textLayout: ConstraintLayout = itemView.findViewById(LiveChatIds.siq_msg_text_layout)
    private val messageText: TextView = itemView.findViewById(LiveChatIds.siq_msg_text)
    private val generatedIndicationIcon: ImageView = itemView.findViewById(LiveChatIds.siq_generated_indication_icon)
    private var statusIcon: ImageView = itemView.findViewById(LiveChatIds.siq_message_status_icon)
    private val timeTextView: TextView = itemView.findViewById(LiveChatIds.siq_message_timetextview)
    private val statusLayout: ConstraintLayout = itemView.findViewById(LiveChatIds.siq_message_status_layout)

    init {
        applyTextStyle(messageText)
        // The time typeface is set once here; the message text typeface is reapplied in bind after
        // setTextAppearance, which applies the style's text attributes.
        timeTextView.typeface = AppPreferences.getTypeface()
    }

    override fun bind(chat: SalesIQChat?, message: Message) {
        super.bind(chat, message)
        // The 28dp is taken off the base bubble width on every bind, so the later 24dp cut for
        // moderated messages never builds up across rebinds; at 1px per dp a 300px bubble gives
        // 272px, or 248px when moderated.
        messageLayout.maxWidth = getMaxBubbleWidth() - AppPreferences.dpToPx(28.0f)
        messageText.maxWidth = getMaxBubbleWidth() - AppPreferences.dpToPx(28.0f)
        messageText.visibility = View.VISIBLE
        messageText.setPadding(0, 0, 0, 0)
        generatedIndicationIcon.visibility = View.GONE
        val text = message.message.formatMessage()

        if (isOutgoing) {
            messageText.setTextAppearance(LiveChatStyles.siq_outgoing_message_text_appearance)
            timeTextView.setTextColor(ColorUtils.getColor(timeTextView.context, LiveChatAttrs.siq_outgoing_message_time_color))
            statusIcon.visibility = View.VISIBLE
            // The status icon is shown only in this branch, and a null isRead counts as
            // unread.
            updateStatusIcon(statusImage = statusIcon, messageStatus = message.status, readStatus = message.isRead == true)
        } else {
            messageText.setTextAppearance(LiveChatStyles.siq_incoming_message_text_appearance)
            timeTextView.setTextColor(ColorUtils.getColor(timeTextView.context, LiveChatAttrs.siq_incoming_message_time_color))
            statusIcon.visibility = View.GONE
        }

        // The 12dp gap goes on the right side in right-to-left layouts and on the left otherwise.
        if (ToastUtils.isRtl()) {
            statusLayout.setPadding(0, 0, AppPreferences.dpToPx(12.0f), 0)
        } else {
            statusLayout.setPadding(AppPreferences.dpToPx(12.0f), 0, 0, 0)
        }

        messageText.typeface = AppPreferences.getTypeface()

        // When formatMessage yields null, the text, long-press handler and time are left as they
        // were.
        text?.let { mText ->
            MessageTextFormatter.setMessageText(messageText, mText, isOutgoing)
            val meta = message.meta

            // Moderated messages get an indicator icon and muted text
            if (isOutgoing && meta != null && (meta.metaType == Message.Meta.ContentModerationType.ContentModerationWaring || meta.metaType == Message.Meta.ContentModerationType.ContentModerationClose || meta.metaType == Message.Meta.ContentModerationType.ContentModerationBlock)) {
                generatedIndicationIcon.visibility = View.VISIBLE
                val newMessageLayoutWidth = AppPreferences.dpToPx(24.0f)
                // Takes the 24dp icon width off the width computed above, and the text gets the
                // same limit.
                messageLayout.maxWidth = messageLayout.maxWidth - newMessageLayoutWidth
                messageText.maxWidth = messageLayout.maxWidth
                // Text padding is 6dp on the left, with top, right and bottom copied from
                // messageLayout.
                messageText.setPadding(AppPreferences.dpToPx(6.0f), messageLayout.paddingTop, messageLayout.paddingRight, messageLayout.paddingBottom)
                statusLayout.setPadding(AppPreferences.dpToPx(12.0f), 0, 0, 0)
                messageText.setTextColor(ColorUtils.getColor(messageText.context, android.R.attr.textColorSecondary))
                generatedIndicationIcon.setColorFilter(ColorUtils.getColor(generatedIndicationIcon.context, LiveChatAttrs.siq_generated_indication_icon_color), PorterDuff.Mode.SRC_ATOP)
            }

            messageText.setOnLongClickListener { onMessageLongClick(message) }
            timeTextView.text = message.formattedTime
        }
    }

    private fun onMessageLongClick(message: Message): Boolean {
        listener?.onMessageLongClick(message = message)
        // Returning true marks the long press as consumed, so the view does no further long-click
        // handling.
        return true
    }

    fun getStatusIcon(): ImageView = statusIcon
}
