/*
 * A FlexboxLayout that is never measured wider than maxWidth (no limit while it is 0 or less).
 */
package com.zoho.livechat.android.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.flexbox.FlexboxLayout

class MobilistenFlexboxLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FlexboxLayout(context, attrs) {
    var maxWidth: Int = 0
        set(value) {
            field = value
            // Asks for a new measure so the new limit takes effect.
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        // The width is capped when maxWidth is positive and below the offered size, or when the
        // parent sets no limit. For example, maxWidth 300 with 500 offered measures at most 300,
        // while 200 offered keeps the parent's spec.
        val spec = if (maxWidth in 1 until width || (maxWidth > 0 && View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED)) {
            View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST)
        } else widthMeasureSpec
        super.onMeasure(spec, heightMeasureSpec)
    }
}
