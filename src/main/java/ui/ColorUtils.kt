/*
 * Colours from the current theme's attributes, and the theme's light or dark kind.
 */
package ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.TypedValue
import androidx.core.content.ContextCompat

object ColorUtils {
    /** The colour an attribute holds in the context's theme; black when it holds none. */
    @JvmStatic
    fun getColor(context: Context, attr: Int): Int {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true)) return Color.BLACK
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }

    @JvmStatic
    fun getAttributeColor(context: Context, attr: Int): Int = getColor(context, attr)

    /** "DARK" in night mode, "LIGHT" otherwise. */
    @JvmStatic
    fun getTheme(context: Context): String =
        if (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) "DARK" else "LIGHT"

    @JvmStatic
    fun getLinkColor(activity: Activity?): Int =
        activity?.let { getColor(it, android.R.attr.textColorLink) } ?: Color.BLUE
}

object ThemeUtil {
    @JvmStatic
    fun getThemeColor(activity: Activity?): Int =
        activity?.let { ColorUtils.getColor(it, android.R.attr.colorAccent) } ?: Color.BLUE
}
