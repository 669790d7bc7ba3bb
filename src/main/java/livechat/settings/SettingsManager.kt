/*
 * The library's settings, kept in the app preferences: the screen name and visitor the server
 * calls use, and the feature switches LiveChatUtil reads.
 */
package livechat.settings

import livechat.core.AppPreferences

/**
 * Holds no values itself. Every getter and put goes to the app preferences on each call, so a read
 * right after a put sees the new value.
 */
class SettingsManager private constructor() {

    fun getString(key: String): String? = AppPreferences.getPreferences()?.getString(key, null)

    /**
     * The default covers both a missing key and preferences that are not yet available. A key
     * stored with another type makes SharedPreferences throw ClassCastException.
     */
    fun getBoolean(key: String, default: Boolean): Boolean = AppPreferences.getPreferences()?.getBoolean(key, default) ?: default

    fun getLong(key: String, default: Long): Long = AppPreferences.getPreferences()?.getLong(key, default) ?: default

    fun getInt(key: String, default: Int): Int = AppPreferences.getPreferences()?.getInt(key, default) ?: default

    /** Stores a String, Boolean, Int or Long; null removes the key. */
    fun put(key: String, value: Any?) {
        // The write is applied asynchronously with apply(), and it is dropped when there are no
        // preferences. Types other than the four named are stored as strings, so 1.5f becomes
        // "1.5" and must be read back with getString.
        AppPreferences.getPreferences()?.edit()?.apply {
            when (value) {
                null -> remove(key)
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                else -> putString(key, value.toString())
            }
        }?.apply()
    }

    companion object {
        const val SCREEN_NAME = "screen_name"
        const val VISITOR_ID = "visitor_id"
        const val VISITOR_NAME = "visitor_name"
        const val ZLDT = "zldt"
        const val READ_RECEIPT = "read_receipt_enabled"
        const val FORM_CONTEXT_STARTED = "form_context_started"
        const val EMBED_WAITING_TIME = "embed_waiting_time"
        const val TRANSLATE_POLICY_URL = "translate_consent_policy_url"
        const val TRANSLATE_CONSENT_CONFIG = "translate_consent_config"
        const val CURRENT_CHAT_ID = "current_chat_id"

        /**
         * lazy is synchronized by default, so concurrent getInstance calls share one instance.
         */
        private val shared by lazy { SettingsManager() }

        @JvmStatic
        fun getInstance(): SettingsManager = shared
    }
}
