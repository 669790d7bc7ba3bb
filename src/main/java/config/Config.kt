/*
 * The visitor's and app's identity for server calls, read from the settings at every access.
 */
package config

import android.app.Application
import livechat.settings.SettingsManager

/**
 * Each property reads SettingsManager on every access, so a value always reflects the settings at
 * that moment.
 */
class Config private constructor(private val application: Application) {
    private val settings: SettingsManager
        get() = SettingsManager.getInstance()

    val screenName: String? get() = settings.getString(SettingsManager.SCREEN_NAME)
    val visitorId: String? get() = settings.getString(SettingsManager.VISITOR_ID)
    val visitorName: String? get() = settings.getString(SettingsManager.VISITOR_NAME)
    /**
     * The sender is the visitor: senderId is visitorId and senderDisplayName is visitorName.
     */
    val senderId: String? get() = visitorId
    val senderDisplayName: String? get() = visitorName
    val zldt: String? get() = settings.getString(SettingsManager.ZLDT)

    companion object {
        // Every call builds a new instance, which reads the same settings as any other.
        @JvmStatic
        fun create(application: Application): Config = Config(application)
    }
}
