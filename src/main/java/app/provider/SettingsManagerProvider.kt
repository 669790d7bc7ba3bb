/*
 * Function0 singleton that returns SettingsManager.getInstance() on every invoke.
 */
package app.provider

import livechat.settings.SettingsManager

internal object SettingsManagerProvider : Function0<SettingsManager> {
    override fun invoke(): SettingsManager {
        return SettingsManager.getInstance()
    }
}
