/*
 * These tests check the full-screen image viewer that a ChatScreen opens from its intent extras,
 * under Robolectric with the stub server. openViewer stores two image messages, "a" stamped now
 * and "b" one day earlier, each pointing at a small PNG in the cache directory. It then opens the
 * screen on "a" and waits until the pager holds both images. The tests check that the toolbar
 * title and date follow the shown page, the share and save menu actions, tap broadcasts toggling
 * the toolbar, back closing the viewer, and how a ZoomableImageView first fits its image.
 */
package app.chatimage

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.message.usecase.MessageForwarder
import app.repository.MessageRepositoryImpl
import chat.Message
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.ui.ChatScreen
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.util.ReflectionHelpers
import testing.TestServer
import testing.waitFor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatImageViewerTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L
    /**
     * JUnit creates a new test instance for each test, so now is read once per test. That keeps
     * "a" and "b" exactly one day apart.
     */
    private val now = System.currentTimeMillis()

    @After
    fun closeScreens() = ChatScreen.closeAll()

    private fun image(name: String) = File(RuntimeEnvironment.getApplication().cacheDir, name).apply {
        // The file is a real 4×4 PNG, so the viewer has a loadable image at each localFilePath.
        outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The viewer opened on the first of two images of a chat, as ChatActivity's intent asks. */
    private fun openViewer(): Pair<ChatScreen, ChatImageViewerFragment> {
        TestServer.configure()
        // nanoTime gives each test its own chat id, so images saved by other tests never join this
        // pager.
        val chatId = "img_${System.nanoTime()}"
        val forwarder = MessageForwarder(MessageRepositoryImpl.getInstance(RuntimeEnvironment.getApplication()))
        listOf("a" to now, "b" to now - day).forEach { (id, time) ->
            runBlocking {
                forwarder.saveMessage(Message(null, null, chatId, Message.MessageType.Image, Message.Status.Sent, id,
                    displayName = "Ann $id", serverTime = time, attachment = Message.Attachment(fileName = "$id.png"),
                    extras = Message.Extras(localFilePath = image("$id.png").path)))
            }
        }
        val screen = ChatScreen {
            putExtra("show_image_viewer", true).putExtra("chat_id", chatId).putExtra("message_id", "a")
                .putExtra("display_name", "Ann a").putExtra("file_name", "a.png").putExtra("time", now)
        }
        val viewer = screen.activity.supportFragmentManager.fragments.filterIsInstance<ChatImageViewerFragment>().single()
        // The pager fills asynchronously, so the test polls until both images are present.
        assertTrue(waitFor { (viewer.view?.findViewById<ImagePager>(R.id.siq_imagepager)?.adapter?.count ?: 0) == 2 })
        return screen to viewer
    }

    /**
     * A shortcut to the viewer's own toolbar. It is distinct from the activity's toolbar.
     */
    private val ChatImageViewerFragment.toolbar get() = requireView().findViewById<Toolbar>(R.id.siq_chatimagesview_toolbar)

    @Test
    fun anImageOpensFittedToTheViewAndCentred() {
        val view = ZoomableImageView(RuntimeEnvironment.getApplication())
        // The MATRIX scale type lets the view place the image by its own matrix. resetZoom runs
        // before the bitmap arrives.
        view.scaleType = ImageView.ScaleType.MATRIX
        view.resetZoom()
        view.setImageBitmap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888))
        view.layout(0, 0, 600, 800)
        val shown = RectF(0f, 0f, view.drawable.intrinsicWidth.toFloat(), view.drawable.intrinsicHeight.toFloat()).also { view.imageMatrix.mapRect(it) }
        // A 300×200 image in a 600×800 view scales by min(600/300, 800/200) = 2, to 600×400.
        // Centred vertically, it starts at (800 − 400) / 2 = 200, which gives the rectangle 0,
        // 200, 600, 600.
        assertEquals(RectF(0f, 200f, 600f, 600f), shown)
    }

    @Test
    fun pagingFollowsTheShownImage() {
        val (_, viewer) = openViewer()
        assertEquals("Ann a", viewer.toolbar.title)
        // "a" was stamped now, so its subtitle begins "Today, ".
        assertTrue(viewer.toolbar.subtitle.startsWith("Today, "))
        // The viewer opened on "a", and index 0 now shows "b". The pager therefore holds the older
        // image first, and the subtitle switches to "Yesterday, ".
        viewer.requireView().findViewById<ImagePager>(R.id.siq_imagepager).currentItem = 0
        assertEquals("Ann b", viewer.toolbar.title)
        assertTrue(viewer.toolbar.subtitle.startsWith("Yesterday, "))
    }

    @Test
    fun sharingOffersTheImageToOtherApps() {
        val (screen, viewer) = openViewer()
        viewer.toolbar.menu.performIdentifierAction(R.id.share, 0)
        // Share starts a chooser. The ACTION_SEND intent sits inside it as EXTRA_INTENT, carrying
        // the image as a stream Uri.
        val chooser = shadowOf(screen.activity.application).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java))
    }

    @Test
    fun savingCopiesTheImageIntoDownloads() {
        val (screen, viewer) = openViewer()
        viewer.toolbar.menu.performIdentifierAction(R.id.save, 0)
        // On the default SDK level, saving inserts one row into MediaStore Downloads.
        val saved = screen.activity.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!
        assertTrue(saved.use { it.count == 1 })
        // below Android Q a save with the storage permission already granted asks for nothing, and
        // leaving the viewer afterwards brings the chat toolbar back
        shadowOf(screen.activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // SDK_INT is forced to P so the save takes the pre-Q path. It is set back to
        // VANILLA_ICE_CREAM in finally, even if the action throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            viewer.toolbar.menu.performIdentifierAction(R.id.save, 0)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        @Suppress("DEPRECATION")
        screen.activity.onBackPressed()
        assertEquals(View.VISIBLE, screen.activity.toolbar.visibility)
    }

    @Test
    fun aTapBroadcastTogglesTheToolbarAndBackClosesTheViewer() {
        val (screen, viewer) = openViewer()
        // The activity's own toolbar is GONE while the viewer is shown.
        assertEquals(View.GONE, screen.activity.toolbar.visibility)
        // Each local broadcast with the action "201" toggles the viewer's toolbar: first to
        // INVISIBLE, then back to VISIBLE. waitFor's result is ignored because the assertion that
        // follows checks the same condition.
        LocalBroadcastManager.getInstance(screen.activity).sendBroadcast(Intent("201"))
        waitFor { viewer.toolbar.visibility == View.INVISIBLE }
        assertEquals(View.INVISIBLE, viewer.toolbar.visibility)
        LocalBroadcastManager.getInstance(screen.activity).sendBroadcast(Intent("201"))
        waitFor { viewer.toolbar.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, viewer.toolbar.visibility)
        @Suppress("DEPRECATION")
        screen.activity.onBackPressed()
        // Back removes only the viewer fragment. The chat toolbar returns and the activity keeps
        // running.
        assertTrue(screen.activity.supportFragmentManager.fragments.none { it is ChatImageViewerFragment })
        assertEquals(View.VISIBLE, screen.activity.toolbar.visibility)
        assertFalse(screen.activity.isFinishing)
    }
}
