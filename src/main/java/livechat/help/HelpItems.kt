/*
 * The rows of a help list: section headers, article categories and departments.
 */
package livechat.help

sealed class HelpItems {
    data class ItemHeader(val type: ItemType, val headerType: HeaderType, private val expandable: Boolean) : HelpItems() {
        fun isExpandable(): Boolean = expandable

        enum class ItemType { Article }

        enum class HeaderType { Category, Resource, Related, Department, RecentlyViewed, RecentlyViewedFromSearch }
    }

    data class ArticleCategory(val title: String?, val articleCount: Int, val subCategoryCount: Int) : HelpItems()

    data class DepartmentItem(val title: String?) : HelpItems()
}
