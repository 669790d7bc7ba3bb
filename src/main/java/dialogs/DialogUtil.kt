/*
 * Dialog builders for the chat screen, themed like the library's other dialogs.
 */
package dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import dialog.AlertDialogHelper

object DialogUtil {
    @JvmStatic
    fun getAlertDialogBuilder(activity: Activity): AlertDialog.Builder = AlertDialogHelper.createBuilder(activity)
}
