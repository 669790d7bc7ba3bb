/*
 * The device's state as the chat screen needs it: the network, and the regular font.
 */
package config

import android.graphics.Typeface
import com.zoho.livechat.android.provider.MobilistenInitProvider
import livechat.core.AppPreferences
import livechat.util.ConnectivityChecker

object DeviceConfig {
    @JvmStatic
    fun isConnected(): Boolean = ConnectivityChecker.isAvailable(MobilistenInitProvider.application())

    @JvmStatic
    fun getRegularFont(): Typeface = AppPreferences.getTypeface()
}
