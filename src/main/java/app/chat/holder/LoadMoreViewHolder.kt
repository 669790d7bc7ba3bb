/*
 * Row that offers loading earlier chat messages: it draws two fading divider lines and a rounded
 * label, keeps the message handed to showMessage, and passes that message to the listener's
 * onLoadMore when the label is tapped. showMessage and hideLoader make the label visible and the
 * progress bar see-through, and showLoader does the reverse, so the spinner takes the label's
 * place once a tap is handled.
 */
package app.chat.holder

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import chat.Message
import com.zoho.livechat.android.R.attr as LiveChatAttrs
import com.zoho.livechat.android.R.id as LiveChatIds
import livechat.core.AppPreferences
import livechat.listener.AttachmentListener
import livechat.util.ViewUtils
import ui.ColorUtils

internal class LoadMoreViewHolder(
    itemView: View,
    private val listener: AttachmentListener?
) : RecyclerView.ViewHolder(itemView) {

    private val leftLine: View = itemView.findViewById(LiveChatIds.left_line)
    private val rightLine: View = itemView.findViewById(LiveChatIds.right_line)
    private val loadMoreBackground: View = itemView.findViewById(LiveChatIds.load_more_background)
    private val loadMoreText: View = itemView.findViewById(LiveChatIds.text_load_more)
    private val loader: ProgressBar = itemView.findViewById(LiveChatIds.loader)
    private var message: Message? = null

    init {
        val color = ColorUtils.getColor(itemView.context, LiveChatAttrs.siq_load_more_line_color)
        // Keeps the RGB of the line colour with alpha 0, so each gradient changes only opacity
        // along its length.
        val transparentColor = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 0)

        // Both lines fade from transparent towards the centre
        leftLine.background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(transparentColor, color)
        )

        rightLine.background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(color, transparentColor)
        )

        ViewUtils.setBackground(
            loadMoreBackground,
            AppPreferences.dpToPx(8.0f),
            0,
            AppPreferences.dpToPx(1.5f),
            ColorUtils.getColor(itemView.context, LiveChatAttrs.siq_load_more_color),
            false
        )

        loadMoreText.setOnClickListener {
            onLoadMoreClick(listener = listener)
        }
    }

    private fun onLoadMoreClick(listener: AttachmentListener?) {
        // The loader swap and the callback both happen only when bindingAdapterPosition is something other than
        // NO_POSITION, and the callback also needs a message stored by showMessage.
        if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
            showLoader()
            message?.let { listener?.onLoadMore(message = it) }
        }
    }

    fun showMessage(message: Message) {
        this.message = message
        hideLoader()
    }

    fun hideLoader() {
        // The progress bar stays laid out but is hidden by a fully transparent tint while the
        // label is showing.
        loader.indeterminateTintList = ColorStateList.valueOf(Color.TRANSPARENT)
        loadMoreText.visibility = View.VISIBLE
    }

    fun showLoader() {
        loader.indeterminateTintList = ColorStateList.valueOf(
            ColorUtils.getColor(itemView.context, LiveChatAttrs.siq_load_more_color)
        )
        // INVISIBLE rather than GONE keeps the label's space, so the row does not change size
        // while the spinner shows.
        loadMoreText.visibility = View.INVISIBLE
    }
}
