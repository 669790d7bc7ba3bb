/*
 * Picks a message for a numeric error code and shows it as a short toast; two known codes get
 * their own strings and every other code falls back to the generic error.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.widget.Toast
import com.zoho.livechat.android.R.string as LiveChatStrings
import errors.ChatErrorCode

/**
 * Part of [ChatFragment] class.
 * Displays an error toast with the string resource matching the given error code.
 */
internal suspend fun ChatFragment.showErrorToast(code: Int) {
    // Codes are matched against each ChatErrorCode's code value, so an unknown code such as -1
    // shows generic_error.
    val stringId = when (code) {
        ChatErrorCode.NO_ONLINE_USER_IN_DEPARTMENT.code -> LiveChatStrings.no_online_user_in_department
        ChatErrorCode.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code -> LiveChatStrings.chat_transfer_already_in_progress
        else -> LiveChatStrings.generic_error
    }
    val errString = getString(stringId)
    Toast.makeText(context, errString, Toast.LENGTH_SHORT).show()
}
