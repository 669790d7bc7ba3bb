/*
 * Streams a file as an OkHttp request body in buffer-sized chunks and reports whole-number upload
 * percentages to an optional listener, tagged with messageId. writeTo reads a chunk, reports its
 * percent only when it differs from the last one reported, writes the chunk to the sink, and ends
 * with a 100 report.
 */
package app.upload

import java.io.File
import java.io.FileInputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class FileRequestBody(
    private val file: File,
    private val messageId: String,
    private val contentType: String,
    private var listener: ((messageId: String, progress: Int) -> Unit)?
) : RequestBody() {

    /**
     * Starts at -1 so the first chunk's 0 is always reported. As a field, it keeps its value
     * across writeTo calls.
     */
    private var lastPercent = -1

    override fun contentLength(): Long {
        return file.length()
    }

    override fun contentType(): MediaType? {
        return contentType.toMediaTypeOrNull()
    }

    override fun writeTo(sink: BufferedSink) {
        // When each read fills the 8192-byte DEFAULT_BUFFER_SIZE buffer, a 16384-byte file reports
        // 0, then 50, then 100. An empty file reports only 100.
        val fileLength = file.length().toDouble()
        var uploaded = 0.0
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        val input = FileInputStream(file)
        // A read or write failure closes the file and reaches the caller, with no 100 report.
        try {
            while (true) {
                val read = input.read(buffer)
                if (read == -1)
                    break

                // Percentage is taken before the current chunk is counted.
                val percent = (uploaded / fileLength * 100).toInt()
                uploaded += read.toDouble()
                if (percent != lastPercent) {
                    listener?.invoke(messageId, percent)
                }
                lastPercent = percent

                sink.write(buffer, 0, read)
            }
        } finally {
            input.close()
        }

        listener?.invoke(messageId, 100)
    }
}
