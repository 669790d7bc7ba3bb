/*
 * Shows one help-article category as a rounded card with an icon, an unescaped title, and article
 * and sub-category counts, and reports taps on the card to an optional listener. bind sets every
 * piece of state it touches, including the click listener, so a recycled holder shows only the new
 * category. The separator and spacer between the two counts appear only when both counts are
 * positive. The article branch may show them and the sub-category branch may then hide them again,
 * so the order of the two branches matters.
 */
package app.chat.holder

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R.attr as LiveChatAttrs
import com.zoho.livechat.android.R.drawable as LiveChatDrawables
import com.zoho.livechat.android.R.id as LiveChatIds
import com.zoho.livechat.android.R.string as LiveChatStrings
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView
import com.zoho.livechat.android.utils.LiveChatUtil
import livechat.core.AppPreferences
import livechat.help.HelpItems
import livechat.util.ViewUtils
import ui.ColorUtils

internal class CategoryViewHolder(
    itemView: View,
    private val listener: ((HelpItems.ArticleCategory) -> Unit)?
) : RecyclerView.ViewHolder(itemView) {

    private val container: ConstraintLayout = itemView.findViewById(LiveChatIds.siq_article_category_parent)
    private val titleView: MobilistenTextView = itemView.findViewById(LiveChatIds.siq_category_title)
    private val articleCountView: MobilistenTextView = itemView.findViewById(LiveChatIds.siq_articles_count)
    private val subCategoryCountView: MobilistenTextView = itemView.findViewById(LiveChatIds.siq_articles_sub_categories_count)
    private val articleSpacer: View = itemView.findViewById(LiveChatIds.siq_articles_and_sub_category_spacer)
    private val categorySeparator: View = itemView.findViewById(LiveChatIds.siq_articles_and_sub_category_separator)
    private val iconView: ImageView = itemView.findViewById(LiveChatIds.siq_article_or_category_icon)

    init {
        ViewUtils.setRoundedBackground(container, ColorUtils.getColor(container.context, LiveChatAttrs.siq_article_category_background_color))
        val typeface = AppPreferences.getTypeface()
        subCategoryCountView.typeface = typeface
        titleView.typeface = typeface
        articleCountView.typeface = typeface
    }

    private fun onCategoryClick(category: HelpItems.ArticleCategory) {
        listener?.invoke(category)
    }

    fun bind(category: HelpItems.ArticleCategory, position: Int) {
        // Starts hidden; showSeparators brings it back only when there are articles.
        articleSpacer.visibility = View.GONE
        // The theme string is compared to DARK ignoring case; any other value picks the light
        // icon.
        val isDarkTheme = ColorUtils.getTheme(iconView.context).equals(other = "DARK", ignoreCase = true)

        if (isDarkTheme) {
            iconView.setImageResource(LiveChatDrawables.siq_category_icon_dark)
        } else {
            iconView.setImageResource(LiveChatDrawables.siq_category_icon_light)
        }

        // The first row gets 16dp top padding and later rows 12dp; the other sides keep their
        // current padding.
        itemView.setPadding(itemView.paddingLeft, AppPreferences.dpToPx(if (position == 0) 16.0f else 12.0f), itemView.paddingRight, itemView.paddingBottom)
        titleView.text = LiveChatUtil.unescapeHtml(category.title)

        if (category.articleCount > 0) {
            // A count of 3 gives the plural string formatted with 3, while a count of 1 uses a
            // fixed string with no number.
            val articleCountText = if (category.articleCount > 1) {
                String.format(itemView.resources.getString(LiveChatStrings.siq_articles_count_many), category.articleCount)
            } else {
                itemView.resources.getString(LiveChatStrings.siq_articles_count_single)
            }
            articleCountView.text = articleCountText
            ViewUtils.show(articleCountView)

            showSeparators()
        } else {
            ViewUtils.hide(articleCountView)
            hideSeparators()
        }

        // With articleCount 2 and subCategoryCount 0 the separators are shown above and hidden
        // here, leaving only the article count.
        if (category.subCategoryCount > 0) {
            val subCategoryText = if (category.subCategoryCount > 1) {
                String.format(articleCountView.context.getString(LiveChatStrings.siq_articles_sub_categories_counts), category.subCategoryCount)
            } else {
                articleCountView.context.getString(LiveChatStrings.siq_articles_sub_categories_count_one)
            }
            subCategoryCountView.text = subCategoryText
            subCategoryCountView.visibility = View.VISIBLE
        } else {
            subCategoryCountView.visibility = View.GONE
            hideSeparators()
        }

        // Replaced on every bind so a tap reports the category bound last, not an earlier one.
        itemView.setOnClickListener {
            onCategoryClick(category = category)
        }
    }

    private fun hideSeparators() {
        ViewUtils.hide(categorySeparator)
        ViewUtils.hide(articleSpacer)
    }

    private fun showSeparators() {
        ViewUtils.show(categorySeparator)
        ViewUtils.show(articleSpacer)
    }
}
