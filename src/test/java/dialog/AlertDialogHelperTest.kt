/*
 * Checks AlertDialogHelper under Robolectric: which dialog style it picks from night mode and the
 * SYNC_WITH_OS preference. Through shownDialog it also checks the title, button text, button
 * colour and click callback of a dialog shown on a themed activity. buttonColor reads the fill
 * colour from the first layer of the button's ripple background.
 */
package dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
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
    /**
     * Under the night qualifier the dark style is chosen while SYNC_WITH_OS is unset, and the
     * plain style while it is stored false. After the key is removed, the shown dialog's button
     * gets the night colour.
     */
    @Test
    @Config(qualifiers = "night")
    fun theThemeFollowsNightModeWhenSyncedWithTheSystem() {
        TestServer.configure()
        assertEquals(R.style.dialogThemeDark, AlertDialogHelper.getDialogTheme())
        AppPreferences.getPreferences()!!.edit().putBoolean("SYNC_WITH_OS", false).commit()
        assertEquals(R.style.dialogTheme, AlertDialogHelper.getDialogTheme())
        AppPreferences.getPreferences()!!.edit().remove("SYNC_WITH_OS").commit()
        assertEquals(0xFF90CAF9.toInt(), buttonColor(shownDialog()))
    }

    /** A dialog shown on an activity of the chat screens' theme, as the library shows them. */
    private fun shownDialog(buttonListener: DialogInterface.OnClickListener? = null): Dialog {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup so that the views inflated for the dialog resolve the
        // library's attributes from it.
        controller.get().setTheme(R.style.Theme_LiveChat)
        AlertDialogHelper.showDialog(controller.setup().get(), "Leave the chat?", buttonText = "Leave", buttonListener = buttonListener)
        // Idles the looper so that posted work finishes before the latest dialog is read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog()
    }

    private fun buttonColor(dialog: Dialog) =
        ((dialog.findViewById<TextView>(R.id.dialogButton).background as RippleDrawable).getDrawable(0) as GradientDrawable).color!!.defaultColor

    /**
     * Without the night qualifier the light style is chosen. The click reports the dialog itself
     * with BUTTON_POSITIVE, and the button gets the day colour.
     */
    @Test
    fun theDialogShowsItsTitleAndButtonAndReportsTheClick() {
        TestServer.configure()
        assertEquals(R.style.dialogThemeLight, AlertDialogHelper.getDialogTheme())
        var clicked: Pair<DialogInterface?, Int>? = null
        val dialog = shownDialog { d, which -> clicked = d to which }
        assertEquals("Leave the chat?", dialog.findViewById<TextView>(R.id.dialogTitle).text.toString())
        val button = dialog.findViewById<TextView>(R.id.dialogButton)
        assertEquals("Leave", button.text.toString())
        button.performClick()
        assertSame(dialog, clicked!!.first)
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked!!.second)
        assertEquals(0xFF1565C0.toInt(), buttonColor(dialog))
    }
}
