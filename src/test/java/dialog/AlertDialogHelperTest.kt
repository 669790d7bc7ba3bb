package dialog

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zoho.livechat.android.R
import livechat.core.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testing.TestServer

@RunWith(RobolectricTestRunner::class)
class AlertDialogHelperTest {
    @Test
    @Config(qualifiers = "night")
    fun theThemeFollowsNightModeWhenSyncedWithTheSystem() {
        TestServer.configure()
        assertEquals(R.style.dialogThemeDark, AlertDialogHelper.getDialogTheme())
        AppPreferences.getPreferences()!!.edit().putBoolean("SYNC_WITH_OS", false).commit()
        assertEquals(R.style.dialogTheme, AlertDialogHelper.getDialogTheme())
        AppPreferences.getPreferences()!!.edit().remove("SYNC_WITH_OS").commit()
    }

    @Test
    fun theDialogShowsItsTitleAndButtonAndReportsTheClick() {
        TestServer.configure()
        assertEquals(R.style.dialogThemeLight, AlertDialogHelper.getDialogTheme())
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.Theme_LiveChat)
        val activity = controller.setup().get()
        var clicked: Pair<DialogInterface?, Int>? = null
        AlertDialogHelper.showDialog(activity, "Leave the chat?", buttonText = "Leave", buttonListener = { d, which -> clicked = d to which })
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Leave the chat?", dialog.findViewById<TextView>(R.id.dialogTitle).text.toString())
        val button = dialog.findViewById<TextView>(R.id.dialogButton)
        assertEquals("Leave", button.text.toString())
        button.performClick()
        assertSame(dialog, clicked!!.first)
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked!!.second)
    }
}
