/*
 * The help list's rows: section headers, article categories and departments. A header's expanded
 * state is kept here so that a rebound header shows it again.
 */
package livechat.help

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.chat.holder.CategoryViewHolder
import app.chat.holder.DepartmentViewHolder
import com.zoho.livechat.android.R
import livechat.ui.header.ItemHeaderViewHolder

/**
 * Each row type gets its own holder and click path. The category and department callbacks may be
 * null and are handed to their holders unchanged.
 */
internal class HelpItemsAdapter(
    private val onHeaderClick: (HelpItems.ItemHeader.HeaderType) -> Unit,
    private val onCategoryClick: ((HelpItems.ArticleCategory) -> Unit)?,
    private val onDepartmentClick: ((HelpItems) -> Unit)?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: List<HelpItems> = emptyList()
        private set
    /**
     * Keyed by header type rather than by position, so the state survives setItems and reordering.
     * A type never clicked counts as expanded, and two headers of one type share one state.
     */
    private val expanded = HashMap<HelpItems.ItemHeader.HeaderType, Boolean>()

    fun setItems(items: List<HelpItems>) {
        this.items = items
        // Rebinds every row with no diffing, so each header reads its state from expanded again.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is HelpItems.ItemHeader -> HEADER
        is HelpItems.ArticleCategory -> CATEGORY
        is HelpItems.DepartmentItem -> DEPARTMENT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any viewType other than HEADER or CATEGORY gets a department holder.
        return when (viewType) {
            HEADER -> ItemHeaderViewHolder(inflater.inflate(R.layout.siq_item_help_header, parent, false)) { type ->
                expanded[type] = !(expanded[type] ?: true)
                onHeaderClick(type)
            }
            CATEGORY -> CategoryViewHolder(inflater.inflate(R.layout.siq_item_article_category, parent, false), onCategoryClick)
            else -> DepartmentViewHolder(inflater.inflate(R.layout.siq_item_department, parent, false), onDepartmentClick)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold because getItemViewType chose each holder from the item at the same
        // position.
        when (val item = items[position]) {
            is HelpItems.ItemHeader -> (holder as ItemHeaderViewHolder).bind(item, expanded[item.headerType] ?: true, position)
            is HelpItems.ArticleCategory -> (holder as CategoryViewHolder).bind(item, position)
            is HelpItems.DepartmentItem -> (holder as DepartmentViewHolder).bind(item)
        }
    }

    companion object {
        const val HEADER = 0
        const val CATEGORY = 1
        const val DEPARTMENT = 2
    }
}
