/*
 * Checks and conversions that the chat code shares: connectivity, null tests, number parsing and
 * message time formatting.
 */
package livechat.util

import android.content.Context
import android.net.ConnectivityManager
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import config.DeviceConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ConnectivityChecker {
    /** A time of day such as "3:07 PM"; null for a time that was never set (below 0). */
    @JvmStatic
    fun formatTime(time: Long): String? =
        if (time < 0) null else SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(time))

    /** The number the text holds, 0 when it holds none. */
    @JvmStatic
    fun parseInt(text: String?): Int = text?.trim()?.toIntOrNull() ?: 0

    @JvmStatic
    fun isGreaterThan(value: Int, other: Int): Boolean = value > other

    @JvmStatic
    fun isNull(value: Any?): Boolean = value == null

    @JvmStatic
    fun isNotNull(value: Any?): Boolean = value != null

    /** Whether the context's network is up. */
    @JvmStatic
    fun isAvailable(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** A pending message can be sent when there is one and the device is online. */
    @JvmStatic
    fun canSend(message: MessageEntity?): Boolean = message != null && DeviceConfig.isConnected()
}
