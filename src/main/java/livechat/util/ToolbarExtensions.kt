/*
 * Subtitle setters for Toolbar that re-apply the app's toolbar font after changing the subtitle,
 * so the subtitle view gets the typeface too.
 */
package livechat.util

import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zoho.livechat.android.utils.LiveChatUtil
import livechat.core.AppPreferences
import kotlin.jvm.JvmOverloads

/**
 * Walks every direct child of the toolbar, so title and subtitle TextViews both get the font.
 */
private fun applyToolbarFont(toolbar: Toolbar) {
    try {
        // Re-apply the toolbar font to every text view shown in the toolbar
        for (i in 0 until toolbar.childCount) {
            val child = toolbar.getChildAt(i)
            if (child is TextView) {
                child.setTypeface(AppPreferences.getToolbarFont())
                child.includeFontPadding = false
            }
        }
    } catch (e: Throwable) {
        // Failures are logged and swallowed; the subtitle has already been set by then.
        LiveChatUtil.log(e)
    }
}

fun Toolbar.setSubtitleRes(subtitleRes : Int) {
    this.setSubtitle(subtitleRes)
    applyToolbarFont(this)
}

@JvmOverloads
fun Toolbar.setSubtitleText(text : String?) {
    // A null text leaves the current subtitle untouched and skips the font pass.
    text?.let {
        this.setSubtitle(text)
        applyToolbarFont(this)
    }

}
