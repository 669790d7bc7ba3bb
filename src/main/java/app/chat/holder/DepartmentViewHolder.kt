/*
 * Shows one help department as a rounded card with a theme-dependent icon and bold title, passing
 * the tapped department to an optional listener. The listener accepts any HelpItems, and bind
 * hands it the DepartmentItem the row was bound with.
 */
package app.chat.holder

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R.attr as LiveChatAttrs
import com.zoho.livechat.android.R.drawable as LiveChatDrawables
import com.zoho.livechat.android.R.id as LiveChatIds
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView
import livechat.core.AppPreferences
import livechat.help.HelpItems
import livechat.util.ViewUtils
import ui.ColorUtils

internal class DepartmentViewHolder(
    itemView: View,
    private val listener: ((HelpItems) -> Unit)?
) : RecyclerView.ViewHolder(itemView) {

    private val container: ConstraintLayout = itemView.findViewById(LiveChatIds.siq_article_department_parent)
    private val titleView: MobilistenTextView = itemView.findViewById(LiveChatIds.siq_department_title)
    private val iconView: ImageView = itemView.findViewById(LiveChatIds.siq_department_icon)

    /**
     * Read from itemView on each access rather than stored.
     */
    private val context: Context
        get() = itemView.context

    init {
        ViewUtils.setRoundedBackground(container, ColorUtils.getColor(context, LiveChatAttrs.siq_article_department_background_color))
        titleView.typeface = AppPreferences.getBoldTypeface()
    }

    private fun onDepartmentClick(department: HelpItems.DepartmentItem) {
        listener?.invoke(department)
    }

    fun bind(department: HelpItems.DepartmentItem) {
        // Compared to DARK ignoring case; every other theme value uses the light icon.
        val isDarkTheme = ColorUtils.getTheme(context).equals(other = "DARK", ignoreCase = true)

        if (isDarkTheme) {
            iconView.setImageResource(LiveChatDrawables.siq_department_icon_dark)
        } else {
            iconView.setImageResource(LiveChatDrawables.siq_department_icon_light)
        }

        titleView.text = department.title
        // Set on each bind so a recycled row reports its current department; with no listener a
        // tap does nothing.
        itemView.setOnClickListener { onDepartmentClick(department = department) }
    }
}
