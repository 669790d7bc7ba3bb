/*
 * View helpers for the chat rows: visibility, and rounded, stroked or plain backgrounds.
 */
package livechat.util

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import livechat.core.AppPreferences

object ViewUtils {
    @JvmStatic
    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    @JvmStatic
    fun hide(view: View) {
        view.visibility = View.GONE
    }

    /** A filled background with 8dp corners. */
    @JvmStatic
    fun setRoundedBackground(view: View, color: Int) {
        view.background = GradientDrawable().apply {
            cornerRadius = AppPreferences.dpToPx(8f).toFloat()
            setColor(color)
        }
    }

    /** A background with the given corner radius, fill, and stroke; an oval when isOval. */
    @JvmStatic
    fun setBackground(view: View, cornerRadius: Int, fillColor: Int, strokeWidth: Int, strokeColor: Int, isOval: Boolean) {
        view.background = GradientDrawable().apply {
            shape = if (isOval) GradientDrawable.OVAL else GradientDrawable.RECTANGLE
            this.cornerRadius = cornerRadius.toFloat()
            setColor(fillColor)
            setStroke(strokeWidth, strokeColor)
        }
    }

    @JvmStatic
    fun setBackgroundColor(view: View, color: Int) {
        view.setBackgroundColor(color)
    }
}

/**
 * A rounded background in color that ripples in rippleColor when touched.
 */
fun View.setRippleBackground(color: Int, rippleColor: Int) {
    val content = GradientDrawable().apply {
        cornerRadius = AppPreferences.dpToPx(4f).toFloat()
        setColor(color)
    }
    background = RippleDrawable(ColorStateList.valueOf(rippleColor), content, null)
}

/**
 * Message text as the bubble shows it: trimmed, with HTML line breaks as new lines; null when
 * there is no text.
 */
fun String?.formatMessage(): String? =
    this?.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")?.trim()
