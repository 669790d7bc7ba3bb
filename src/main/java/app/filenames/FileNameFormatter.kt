/*
 * Normalizes a file name and appends a time string: parentheses are dropped, colons become hyphens
 * and spaces become underscores.
 */
package app.filenames

import livechat.util.ConnectivityChecker

object FileNameFormatter {
    fun formatFileName(fileName: String, time: String): String {
        var finalName = fileName
        finalName = Regex("\\(").replace(finalName, "")
        finalName = Regex("\\)").replace(finalName, "")
        finalName = Regex(":").replace(finalName, "-")
        finalName = finalName.replace(' ', '_')
        
        val dotIndex = finalName.lastIndexOf(".")
        val result = if (ConnectivityChecker.isGreaterThan(dotIndex, 0)) {
            // Text after the last dot is kept as the extension, so "a b.pdf" with time "12" gives
            // "a_b_12.pdf".
            val extension = finalName.substring(dotIndex + 1)
            val nameWithoutExtension = finalName.substring(0, dotIndex)
            nameWithoutExtension + "_" + time + "." + extension
        } else {
            // Without a split, the time goes at the very end, so "x" with "12" becomes "x_12".
            finalName + "_" + time
        }
        
        return result
    }
}
