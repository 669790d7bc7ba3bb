/*
 * Turns JSON text into plain Java values: an object becomes a Hashtable (null members left out),
 * an array an ArrayList, a number a Long or Double, and text a String.
 */
package parser

import com.google.gson.JsonElement
import java.util.Hashtable

object JsonParser {
    @JvmStatic
    fun parse(json: String): Any? = toValue(com.google.gson.JsonParser.parseString(json))

    private fun toValue(element: JsonElement): Any? = when {
        element.isJsonObject -> Hashtable<String, Any>().apply {
            element.asJsonObject.entrySet().forEach { (key, value) -> toValue(value)?.let { put(key, it) } }
        }
        element.isJsonArray -> ArrayList<Any?>().apply { element.asJsonArray.forEach { add(toValue(it)) } }
        element.isJsonNull -> null
        element.asJsonPrimitive.isBoolean -> element.asBoolean
        element.asJsonPrimitive.isNumber -> element.asString.let { it.toLongOrNull() ?: it.toDouble() }
        else -> element.asString
    }
}
