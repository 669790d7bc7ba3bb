/*
 * Builds themed AlertDialogs for the chat screens. getDialogTheme picks a style, createBuilder
 * wraps the caller's context in that style, and showDialog inflates a custom title-and-button
 * layout into the builder. The button is wired only after create(), so that its click can pass the
 * shown dialog to the caller's listener.
 */
package dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import livechat.core.AppPreferences
import ui.ColorUtils
import livechat.util.ConnectivityChecker
import livechat.util.setRippleBackground

object AlertDialogHelper {
    // Follows the system night mode when SYNC_WITH_OS is enabled, otherwise uses the default dialog theme.
    @JvmStatic
    fun getDialogTheme(): Int {
        // This default stays whenever any check below fails: there is no application manager, the
        // preferences are null, there is no connectivity, or the night mode is undefined.
        var theme = R.style.dialogTheme
        ZohoLiveChat.getApplicationManager()?.let {
            val appPreferences = AppPreferences.getPreferences()
            // A missing key counts as enabled. Null preferences give null, which is not equal to
            // true, so the default theme is kept.
            if (appPreferences?.getBoolean("SYNC_WITH_OS", true) == true) {
                if (ConnectivityChecker.isAvailable(MobilistenInitProvider.application())) {
                    // Masking keeps only the night-mode bits. UI_MODE_NIGHT_UNDEFINED matches
                    // neither branch and leaves the default in place.
                    when (MobilistenInitProvider.application()!!.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                        Configuration.UI_MODE_NIGHT_NO -> {
                            theme = R.style.dialogThemeLight
                        }
                        Configuration.UI_MODE_NIGHT_YES -> {
                            theme = R.style.dialogThemeDark
                        }
                    }
                }
            }
        }
        return theme
    }

    @JvmStatic
    fun createBuilder(context: Context): AlertDialog.Builder {
        // Wrapping the context makes the builder and its views use the chosen style instead of the
        // caller's own theme.
        val themedContext = ContextThemeWrapper(context, getDialogTheme())
        return AlertDialog.Builder(themedContext)
    }

    fun showDialog(
        activity: Activity,
        title: CharSequence,
        message: CharSequence? = null,
        buttonText: String? = null,
        buttonListener: DialogInterface.OnClickListener? = null,
        secondaryText: String? = null,
        secondaryListener: DialogInterface.OnClickListener? = null,
        cancelListener: DialogInterface.OnCancelListener? = null) {
        try {
            createBuilder(activity).run {
                // A null or empty message is skipped, so the dialog then shows only the custom
                // view.
                if (message?.isNotEmpty() == true) {
                    setMessage(message)
                }
                if (cancelListener != null) {
                    setOnCancelListener(cancelListener)
                }

                val factory = activity.layoutInflater
                var titleView: TextView? = null
                var button: TextView? = null

                val dialogView = factory.inflate(R.layout.dialog_layout, null)
                dialogView?.let {
                    titleView = it.findViewById(R.id.dialogTitle)
                    button = it.findViewById(R.id.dialogButton)
                }

                titleView?.typeface = AppPreferences.getTypeface()
                // Lets link spans in the title respond to taps.
                titleView?.movementMethod = LinkMovementMethod.getInstance()

                // An empty title leaves whatever text the layout itself defines.
                if (title.isNotEmpty()) {
                    titleView?.text = title
                }

                button?.run {
                    text = buttonText
                    // The ripple uses the same button color with alpha set to 30 out of 255. For
                    // example, 0xFF2196F3 becomes 0x1E2196F3.
                    setRippleBackground(
                        ColorUtils.getAttributeColor(context, R.attr.buttonColor),
                        rippleColor = androidx.core.graphics.ColorUtils.setAlphaComponent(ColorUtils.getAttributeColor(context, R.attr.buttonColor), 30)
                    )
                }

                setView(dialogView)

                // Holds the dialog once shown so the button click can report it to the listener.
                var alert: DialogInterface? = null
                val dialog = create()
                dialog?.window?.setBackgroundDrawableResource(R.drawable.dialog_background)
                dialog?.setOnShowListener {
                    alert = it
                }

                button?.run {
                    // The click only forwards to buttonListener, with BUTTON_POSITIVE as the which
                    // argument. Nothing here dismisses the dialog, so closing it is up to the
                    // listener.
                    setOnClickListener {
                        buttonListener?.onClick(alert, DialogInterface.BUTTON_POSITIVE)
                    }
                }
                dialog?.show()
            }
        } catch (e: Throwable) {
            // Any failure while building or showing the dialog is logged and swallowed, so the
            // caller gets no dialog and no exception.
            LiveChatUtil.log(e)
        }
    }
}
