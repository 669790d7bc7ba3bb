/*
 * Sends analytics events (such as reported exceptions) to the server's events endpoint.
 */
package tracking

import com.google.gson.JsonObject
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import remote.MessagesRemoteDataSource

class EventTracker(private val remote: MessagesRemoteDataSource = MessagesRemoteDataSource()) {

    /**
     * Each pair becomes a string property of the JSON body. If a key repeats, the later pair's
     * value replaces the earlier one.
     */
    suspend fun sendEvent(screenName: String, vararg fields: Pair<String, String>): SalesIQResponse<Unit> {
        val body = JsonObject().apply { fields.forEach { (key, value) -> addProperty(key, value) } }
        return remote.post(screenName, "events", body, Unit::class.java)
    }

    companion object {
        /**
         * The instance is created on first use. lazy synchronizes by default, so every caller of
         * getInstance shares one tracker.
         */
        private val shared by lazy { EventTracker() }

        @JvmStatic
        fun getInstance(): EventTracker = shared
    }
}
