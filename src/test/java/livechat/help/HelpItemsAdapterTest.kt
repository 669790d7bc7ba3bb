/*
 * Tests the rows of HelpItemsAdapter. row() fills the adapter with copies of one item, builds a
 * holder of that position's view type on a themed parent and binds it. The helpers read a child's
 * text, visibility or drawable resource. The adapter's callbacks collect header toggles in headers
 * and item taps in taps, which the tests compare afterwards.
 */
package livechat.help

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.TestServer

@RunWith(RobolectricTestRunner::class)
class HelpItemsAdapterTest {
    /**
     * Header types reported by the first callback, one entry per toggle.
     */
    private val headers = mutableListOf<HelpItems.ItemHeader.HeaderType>()
    /**
     * Both item callbacks add here, so a single list records category and department taps.
     */
    private val taps = mutableListOf<HelpItems>()
    private val adapter = HelpItemsAdapter({ headers.add(it) }, { taps.add(it) }, { taps.add(it) })

    private fun row(item: HelpItems, position: Int = 1): RecyclerView.ViewHolder {
        TestServer.configure()
        // Fills positions 0 up to position with the same item so that binding at position has
        // data; the default of 1 means two items.
        adapter.setItems(List(position + 1) { item })
        val parent = FrameLayout(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_LiveChat))
        return adapter.createViewHolder(parent, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }
    }

    private fun RecyclerView.ViewHolder.text(id: Int) = itemView.findViewById<TextView>(id)
    private fun RecyclerView.ViewHolder.visible(id: Int) = itemView.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Reads, through the shadow, which drawable resource the ImageView's drawable was created
     * from.
     */
    private fun RecyclerView.ViewHolder.icon(id: Int) = shadowOf(itemView.findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * A header built with true toggles on tap, swapping its icon and reporting Related once. One
     * built with false ignores the tap, adds nothing to headers and hides its icon.
     */
    @Test
    fun aHeaderShowsItsTitleAndTogglesOnTap() {
        val header = row(HelpItems.ItemHeader(HelpItems.ItemHeader.ItemType.Article, HelpItems.ItemHeader.HeaderType.Related, true))
        assertEquals("Related articles", header.text(R.id.Y7).text)
        assertEquals(R.drawable.k, header.icon(R.id.X7))
        header.itemView.findViewById<View>(R.id.W7).performClick()
        assertEquals(R.drawable.l, header.icon(R.id.X7))
        assertEquals(listOf(HelpItems.ItemHeader.HeaderType.Related), headers)
        val fixed = row(HelpItems.ItemHeader(HelpItems.ItemHeader.ItemType.Article, HelpItems.ItemHeader.HeaderType.Department, false))
        fixed.itemView.findViewById<View>(R.id.W7).performClick()
        assertEquals(1, headers.size)
        assertEquals(false, fixed.visible(R.id.X7))
    }

    /**
     * A category's name is HTML-decoded and its counts are pluralised. Counts 3 and 2 give 3
     * articles and 2 sub-categories with the separator shown; 1 and 0 give 1 article, with the
     * separator and sub-category count hidden. Tapping the row reports the category itself.
     */
    @Test
    fun aCategoryShowsItsCountsAndSeparatorsAndReportsTaps() {
        val both = row(HelpItems.ArticleCategory("A &amp; B", 3, 2), position = 0)
        assertEquals("A & B", both.text(R.id.siq_category_title).text)
        assertEquals("3 articles" to "2 sub-categories", both.text(R.id.siq_articles_count).text to both.text(R.id.siq_articles_sub_categories_count).text)
        assertEquals(true, both.visible(R.id.siq_articles_and_sub_category_separator))
        val articlesOnly = row(HelpItems.ArticleCategory("C", 1, 0))
        assertEquals("1 article", articlesOnly.text(R.id.siq_articles_count).text)
        assertEquals(false, articlesOnly.visible(R.id.siq_articles_and_sub_category_separator))
        assertEquals(false, articlesOnly.visible(R.id.siq_articles_sub_categories_count))
        articlesOnly.itemView.performClick()
        assertEquals(listOf<HelpItems>(HelpItems.ArticleCategory("C", 1, 0)), taps)
    }

    /**
     * A department row shows its title and the light icon, and a tap reports the item itself.
     */
    @Test
    fun aDepartmentShowsItsTitleAndReportsTaps() {
        val department = row(HelpItems.DepartmentItem("Sales"))
        assertEquals("Sales", department.text(R.id.siq_department_title).text)
        assertEquals(R.drawable.siq_department_icon_light, department.icon(R.id.siq_department_icon))
        department.itemView.performClick()
        assertEquals(listOf<HelpItems>(HelpItems.DepartmentItem("Sales")), taps)
    }
}
