/*
 * Pages through a list of image items in a ViewPager, with one zoomable image per page.
 * instantiateItem inflates and attaches a page and returns that same view as the page key.
 * isViewFromObject matches that key by identity, and destroyItem removes it.
 */
package imagegallery

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import dg.ImageItem
import files.FileShareUtils

class ImagePagerAdapter(
        private val activity: Activity,
        private var items: List<ImageItem>) : PagerAdapter() {
    private var inflater: LayoutInflater? = null

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // Assumes the inflated page root is a LinearLayout. Any other root type would throw
        // ClassCastException here.
        container.removeView(item as LinearLayout)
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        inflater = activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val viewLayout = inflater?.inflate(R.layout.image_pager_item, container, false)

        val imgDisplay = viewLayout?.findViewById<ZoomableImageView>(R.id.zoomableImage)
        val imageItem = items[position]
        imgDisplay?.run {
            scaleType = ImageView.ScaleType.MATRIX
            // The matrix scale type together with a zoom reset starts each page unzoomed before
            // its image loads.
            resetZoom()
            FileShareUtils.loadImage(this, imageItem.getUrl())
        }

        container.addView(viewLayout)
        return viewLayout!!
    }

    override fun isViewFromObject(view: View, any: Any): Boolean {
        return view === any
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
    }

    /**
     * Only swaps the list. The pager sees the new count once notifyDataSetChanged is called.
     */
    fun setItems(items: List<ImageItem>) {
        this.items = items
    }
}
