/*
 * Returns CacheManager.getInstance(application) on every invoke, letting callers obtain the cache
 * manager as a plain Function0.
 */
package app.provider

import android.app.Application
import livechat.cache.CacheManager

internal class CacheManagerProvider(
        private val application: Application
) : Function0<CacheManager> {
    override fun invoke(): CacheManager {
        return CacheManager.getInstance(application)
    }
}
