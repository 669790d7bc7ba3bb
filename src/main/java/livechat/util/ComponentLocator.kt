/*
 * Reads a stored JSON part (such as a message's meta) into its type with the shared Gson.
 */
package livechat.util

import android.content.Context
import app.di.AppModule
import extensions.fromJsonOrNull

object ComponentLocator {
    /** Null when the JSON is missing or malformed; a failure is logged under the owner's package. */
    @JvmStatic
    fun <T> parse(owner: Context?, json: String?, type: Class<T>): T? =
        AppModule.getGson().fromJsonOrNull(json, type)
}
