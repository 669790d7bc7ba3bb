/*
 * A format rule for typed input, matched with a regular expression whose group 1 is the range text.
 * The formats are "digits(RANGE)" (digits only, with a length in RANGE) and "length(RANGE)"
 * (any characters, with a length in RANGE); RANGE is "min-max" or a single maximum, e.g.
 * "digits(3-5)" or "length(10)".
 */
package ui

import java.util.regex.Matcher
import java.util.regex.Pattern

class ValidationRule(format: String) {
    private val pattern = Pattern.compile(format)
    private var matcher: Matcher? = null

    fun matches(input: String): Boolean = pattern.matcher(input).also { matcher = it }.matches()

    /** A group of the last successful match. */
    fun group(index: Int): String = matcher?.group(index) ?: ""

    companion object {
        const val NUMBER_RANGE_FORMAT = "^digits\\((.+)\\)$"
        const val LENGTH_RANGE_FORMAT = "^length\\((.+)\\)$"
    }
}
