/*
 * Short messages to the user, and the layout direction of the user's language.
 */
package com.zoho.livechat.android.utils

import android.text.TextUtils
import android.view.View
import android.widget.Toast
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.util.Locale

object ToastUtils {
    @JvmStatic
    fun showToast(message: String?, duration: Int) {
        MobilistenInitProvider.application()?.let { Toast.makeText(it, message, duration).show() }
    }

    @JvmStatic
    fun isRtl(): Boolean = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
}
