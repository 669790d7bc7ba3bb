/*
 * The app's preferences, fonts and dp conversion. Fonts are the platform's sans-serif faces.
 */
package livechat.core

import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Typeface
import com.zoho.livechat.android.provider.MobilistenInitProvider

object AppPreferences {
    /**
     * Null whenever MobilistenInitProvider has no application yet. In that case SettingsManager's
     * getters fall back to their defaults and its put writes nothing.
     */
    @JvmStatic
    fun getPreferences(): SharedPreferences? =
        MobilistenInitProvider.application()?.getSharedPreferences("siq_preferences", android.content.Context.MODE_PRIVATE)

    @JvmStatic
    fun getTypeface(): Typeface = Typeface.DEFAULT

    @JvmStatic
    fun getBoldTypeface(): Typeface = Typeface.DEFAULT_BOLD

    @JvmStatic
    fun getMediumFont(): Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    @JvmStatic
    fun getToolbarFont(): Typeface = getMediumFont()

    /**
     * Uses the system display density and rounds to the nearest pixel. At density 2.75, 8dp gives
     * 22px and 4dp gives 11px.
     */
    @JvmStatic
    fun dpToPx(dp: Float): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)
}
