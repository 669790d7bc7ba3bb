/*
 * Small null and number helpers shared by the repository and the chat screen.
 */
package extensions

import com.google.gson.Gson

fun Any?.isNull(): Boolean = this == null

fun Any?.isNotNull(): Boolean = this != null

fun Long?.orDefault(default: Long): Long = this ?: default

fun Int.isGreaterThan(other: Int): Boolean = this > other

/**
 * Parses json into type, giving null for null, blank or malformed text.
 */
fun <T> Gson.fromJsonOrNull(json: String?, type: Class<T>): T? =
    json?.let { runCatching { fromJson(it, type) }.getOrNull() }

object ValueUtil {
    /**
     * False for null and for a string that is blank or reads "null".
     */
    @JvmStatic
    fun isNotNull(value: Any?): Boolean =
        value != null && !(value is String && (value.isBlank() || value == "null"))

    @JvmStatic
    fun toLong(value: Any?): Long = value?.toString()?.trim()?.toLongOrNull() ?: 0L

    @JvmStatic
    fun toInt(value: Any?): Int = value?.toString()?.trim()?.toIntOrNull() ?: 0
}
