/*
 * Shows or hides the status bar of an activity, for the full-screen image viewer.
 */
package livechat.util

import android.app.Activity
import android.view.WindowManager

object FullscreenUtils {
    /** showSystemBars false hides the status bar; true brings it back. */
    @JvmStatic
    fun setFullscreen(activity: Activity?, showSystemBars: Boolean) {
        val window = activity?.window ?: return
        @Suppress("DEPRECATION")
        if (showSystemBars) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }
}
