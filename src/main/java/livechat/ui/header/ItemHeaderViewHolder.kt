/*
 * Shows a section header row in a help RecyclerView. bind sets the title, top padding, background
 * colour and expand icon from an ItemHeader. A tap on the header view flips the local expanded
 * flag and the icon. For expandable article headers, the tap also reports the header type to the
 * callback. The flag is overwritten on every bind, so the adapter must pass the current state
 * whenever it rebinds.
 */
package livechat.ui.header

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.zoho.livechat.android.R.attr as LiveChatAttrs
import com.zoho.livechat.android.R.drawable as LiveChatDrawables
import com.zoho.livechat.android.R.id as LiveChatIds
import com.zoho.livechat.android.R.string as LiveChatStrings

import livechat.core.AppPreferences

import livechat.help.HelpItems.ItemHeader

import ui.ColorUtils

import livechat.util.ViewUtils

class ItemHeaderViewHolder(itemView : View, private val onHeaderClick : (ItemHeader.HeaderType) -> Unit) : RecyclerView.ViewHolder(itemView) {
    private var expandIcon : AppCompatImageView
    private val headerView : View
    private val titleView : TextView
    /**
     * Starts true and flips on every click, whether or not the header is expandable.
     */
    private var expanded = true

    init {
        titleView = itemView.findViewById<TextView>(LiveChatIds.Y7)
        titleView.typeface = AppPreferences.getMediumFont()
        expandIcon = itemView.findViewById<AppCompatImageView>(LiveChatIds.X7)
        headerView = itemView.findViewById(LiveChatIds.W7)
        headerView.setOnClickListener {
            onHeaderClicked(it)
        }
    }

    /**
     * Null until the first bind; a click before then skips the callback but still toggles the
     * icon.
     */
    private var header : ItemHeader? = null
    private fun onHeaderClicked(view : View) {
        var header = header
        if(header!=null && header.isExpandable()) {
            when (header.type) {
                ItemHeader.ItemType.Article -> {
                    onHeaderClick.invoke(header.headerType)
                }
                else -> {

                }
            }
        }
        // Toggled after the callback runs; the icon uses LiveChatDrawables.k when expanded and LiveChatDrawables.l when
        // collapsed, matching bind.
        expanded = !expanded
        expandIcon.setImageResource(if(expanded) LiveChatDrawables.k else LiveChatDrawables.l)
    }


    fun bind(itemHeader: ItemHeader, isExpanded : Boolean, position : Int) {
        header = itemHeader
        expanded = isExpanded
        // Both branches paint the same colour; only expandable headers show the expand icon.
        if(itemHeader.isExpandable()) {
            ViewUtils.show(expandIcon)
            ViewUtils.setBackgroundColor(headerView, ColorUtils.getColor(itemView.context, LiveChatAttrs.k))
        } else {
            headerView.background = ColorDrawable(ColorUtils.getColor(itemView.context, LiveChatAttrs.k))
            ViewUtils.hide(expandIcon)
        }
        // Top padding is 0 for position 0, otherwise 8dp for RecentlyViewed and 16dp for the rest.
        // For example, RecentlyViewed at position 3 gets dpToPx(8f). Left, right and bottom
        // padding are kept.
        itemView.setPadding(itemView.paddingLeft, if(position==0) 0 else AppPreferences.dpToPx(if(itemHeader.headerType == ItemHeader.HeaderType.RecentlyViewed) 8f else 16f), itemView.paddingRight, itemView.paddingBottom)
        expandIcon.setImageResource(if(isExpanded) LiveChatDrawables.k else LiveChatDrawables.l)
        // Only Article items set the title, so for other types a recycled view keeps the text from
        // its previous binding.
        when (itemHeader.type) {
            ItemHeader.ItemType.Article -> {

                when (itemHeader.headerType) {
                    ItemHeader.HeaderType.Category -> titleView.setText(LiveChatStrings.Y2)
                    ItemHeader.HeaderType.Resource -> titleView.setText(LiveChatStrings.X2)
                    ItemHeader.HeaderType.Related -> titleView.setText(LiveChatStrings.W2)
                    ItemHeader.HeaderType.Department -> titleView.setText(LiveChatStrings.r2)
                    ItemHeader.HeaderType.RecentlyViewed -> titleView.setText(LiveChatStrings.d)
                    ItemHeader.HeaderType.RecentlyViewedFromSearch -> titleView.setText(
                        LiveChatStrings.c)
                    else -> {

                    }
                }
            }
            else -> {

            }
        }
    }

}
