/*
 * One image of a chat as the image viewer pages through it.
 */
package dg

import java.io.File

data class ImageItem(
    val imageId: String,
    val fileName: String?,
    val time: Long,
    val file: File?,
    val displayName: String?,
    private val url: String?
) {
    /** The local file when it exists, otherwise the attachment's address. */
    fun getUrl(): String? = file?.takeIf { it.exists() }?.absolutePath ?: url
}
