/*
 * The library's two HTTP interceptors: HeadersInterceptor asks every server for JSON on behalf of the configured
 * visitor (header X-Visitor-Id), FailureLoggingInterceptor logs each failed answer.
 */
package mg

import com.zoho.livechat.android.utils.LiveChatUtil
import livechat.settings.SettingsManager
import okhttp3.Interceptor
import okhttp3.Response

class HeadersInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("Accept", "application/json").apply {
            SettingsManager.getInstance().getString(SettingsManager.VISITOR_ID)?.let { header("X-Visitor-Id", it) }
        }.build())
}

class FailureLoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (!response.isSuccessful) {
            LiveChatUtil.log("${chain.request().method} ${chain.request().url.encodedPath} failed: ${response.code}")
        }
        return response
    }
}
