/*
 * Chat files for the image viewer: shows an image from its file or address, shares a file through
 * the system chooser, and saves a copy into the device's Downloads.
 */
package files

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.core.content.FileProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livechat.cache.CacheManager
import scope.ScopeProvider
import java.io.File
import java.net.URL

object FileShareUtils {

    /** Decodes the image off the main thread, keeps it in the image cache, and shows it. */
    @JvmStatic
    fun loadImage(imageView: ImageView, url: String?) {
        url ?: return
        val cache = MobilistenInitProvider.application()?.let { CacheManager.getInstance(it).images }
        cache?.get(url)?.let { return imageView.setImageBitmap(it) }
        ScopeProvider.getApplicationScope().launch {
            val bitmap = withContext(Dispatchers.IO) {
                runCatching {
                    if (File(url).exists()) BitmapFactory.decodeFile(url)
                    else URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                }.onFailure { LiveChatUtil.log(it) }.getOrNull()
            } ?: return@launch
            cache?.put(url, bitmap)
            withContext(Dispatchers.Main) { imageView.setImageBitmap(bitmap) }
        }
    }

    private fun mimeTypeOf(name: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.').lowercase()) ?: "application/octet-stream"

    /** Offers the file to other apps; fileName (or its extension) gives the type when mimeType is null. */
    @JvmStatic
    fun shareFile(context: Context, fileName: String, mimeType: String?, file: File?) {
        file ?: return
        val uri = FileProvider.getUriForFile(context, context.packageName + ".siq.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mimeType ?: mimeTypeOf(fileName)
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Copies the file into Downloads under fileName; false when it could not. */
    @JvmStatic
    fun saveFile(context: Context, mimeType: String?, fileName: String, file: File?): Boolean = runCatching {
        file ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, mimeType ?: mimeTypeOf(fileName))
            }
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return false
            context.contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
        } else {
            @Suppress("DEPRECATION")
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
            file.copyTo(File(downloads, fileName), overwrite = true)
        }
        true
    }.onFailure { LiveChatUtil.log(it) }.getOrDefault(false)
}
