/*
 * The one in-memory cache of decoded chat images, sized to an eighth of the app's memory.
 */
package livechat.cache

import android.app.Application
import android.graphics.Bitmap
import android.util.LruCache

class CacheManager private constructor(application: Application) {
    val images = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8 / 1024).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    companion object {
        @Volatile
        private var instance: CacheManager? = null

        @JvmStatic
        fun getInstance(application: Application): CacheManager =
            instance ?: synchronized(this) { instance ?: CacheManager(application).also { instance = it } }
    }
}
