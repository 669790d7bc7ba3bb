/*
 * Tests small library helpers under Robolectric: file name formatting, upload progress from
 * FileRequestBody, JSON accessors that fall back instead of throwing, the toolbar's subtitle font,
 * and the providers for CacheManager and SettingsManager.
 */
package livechat.util

import android.graphics.Typeface
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import app.filenames.FileNameFormatter
import app.provider.CacheManagerProvider
import app.provider.SettingsManagerProvider
import app.upload.FileRequestBody
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.zoho.livechat.android.R
import livechat.cache.CacheManager
import livechat.settings.SettingsManager
import okio.Buffer
import okio.blackholeSink
import okio.buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.TestServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    @Test
    fun fileNamesGetTheTimeBeforeTheirExtension() {
        assertEquals("a_b-c_12.pdf", FileNameFormatter.formatFileName("a (b):c.pdf", "12"))
        assertEquals("x_12", FileNameFormatter.formatFileName("x", "12"))
        assertEquals(".env_1", FileNameFormatter.formatFileName(".env", "1"))
    }

    @Test
    fun anUploadReportsItsProgressWithTheMessageId() {
        // 16384 bytes of zeros: the reports come at 0, 50 and 100, and every byte reaches the
        // sink.
        val file = File.createTempFile("upload", ".bin").apply { writeBytes(ByteArray(16384)) }
        val reports = mutableListOf<Pair<String, Int>>()
        val sink = Buffer()
        FileRequestBody(file, "m1", "image/png") { id, progress -> reports.add(id to progress) }.writeTo(sink)
        assertEquals(listOf("m1" to 0, "m1" to 50, "m1" to 100), reports)
        assertEquals(16384L, sink.size)
        val empty = mutableListOf<Int>()
        // An empty file reports only 100, with no 0 before it.
        FileRequestBody(File.createTempFile("empty", ".bin"), "m2", "text/plain") { _, p -> empty.add(p) }.writeTo(Buffer())
        assertEquals(listOf(100), empty)
        // a connection that closes mid-upload fails the upload, with no 100 report
        val broken = mutableListOf<Int>()
        // The closed sink makes writeTo throw after the 0 report, and runCatching keeps the
        // failure so that it can be asserted.
        assertTrue(runCatching { FileRequestBody(file, "m3", "image/png") { _, p -> broken.add(p) }.writeTo(blackholeSink().buffer().apply { close() }) }.isFailure)
        assertEquals(listOf(0), broken)
    }

    /**
     * Each Safe accessor returns a fallback for the wrong shape: -1 for a long from an object,
     * false for a boolean from an array, and an object's JSON text as its string. The string 7
     * still reads as the int 7, and the OrNull casts give null on a mismatch and the same object
     * on a match.
     */
    @Test
    fun jsonConversionsFallBackInsteadOfThrowing() {
        val obj = JsonObject().apply { addProperty("a", 1) }
        assertEquals("{\"a\":1}", obj.asStringSafe())
        assertEquals(-1L, obj.asLongSafe())
        assertEquals(7, JsonPrimitive("7").asIntSafe())
        assertEquals(false, JsonArray().asBooleanSafe())
        assertNull(JsonArray().asJsonObjectOrNull())
        assertNull(obj.asJsonArrayOrNull())
        assertSame(obj, obj.asJsonObjectOrNull())
    }

    /**
     * setSubtitleText with null keeps the earlier subtitle Ann. After setSubtitleRes, the
     * toolbar's only TextView child shows Today in sans-serif-medium.
     */
    @Test
    fun subtitlesGetTheToolbarFont() {
        TestServer.configure()
        val toolbar = Toolbar(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_LiveChat))
        toolbar.setSubtitleText("Ann")
        toolbar.setSubtitleText(null)
        assertEquals("Ann", toolbar.subtitle)
        toolbar.setSubtitleRes(R.string.today)
        val subtitle = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<TextView>().single()
        assertEquals("Today" to Typeface.create("sans-serif-medium", Typeface.NORMAL), subtitle.text.toString() to subtitle.typeface)
    }

    /**
     * Both providers must hand back the same instances that the classes' own getInstance calls
     * return.
     */
    @Test
    fun providersHandOutTheOneCacheAndSettings() {
        TestServer.configure()
        val app = RuntimeEnvironment.getApplication()
        assertSame(CacheManager.getInstance(app), CacheManagerProvider(app).invoke())
        assertSame(SettingsManager.getInstance(), SettingsManagerProvider.invoke())
    }
}
