/*
 * Gson JsonElement conversions that never throw. Each catches the failure and falls back: the
 * element's JSON text for strings, -1 for numbers, false for booleans, null for objects and
 * arrays.
 */
package livechat.util

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

fun JsonElement.asStringSafe(): String = runCatching { asString }.getOrNull() ?: toString()

fun JsonElement.asLongSafe(): Long = runCatching { asLong }.getOrNull() ?: -1

fun JsonElement.asIntSafe(): Int = runCatching { asInt }.getOrNull() ?: -1

fun JsonElement.asBooleanSafe(): Boolean = runCatching { asBoolean }.getOrNull() ?: false

fun JsonElement.asJsonObjectOrNull(): JsonObject? = runCatching { asJsonObject }.getOrNull()

fun JsonElement.asJsonArrayOrNull(): JsonArray? = runCatching { asJsonArray }.getOrNull()
