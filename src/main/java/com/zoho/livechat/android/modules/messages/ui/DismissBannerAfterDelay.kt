/*
 * Waits five seconds, then resets SharedState to null.
 */
package com.zoho.livechat.android.modules.messages.ui

import kotlinx.coroutines.delay
import state.SharedState

/**
 *  Part of [ChatFragment] class.
 *  Suspend method that waits for 5 seconds and then clears the value held by [SharedState].
 */
internal suspend fun ChatFragment.dismissBannerAfterDelay() {
    // This delay can be cancelled, so a cancelled coroutine never reaches the reset.
    delay(5000)
    SharedState.setValue(null)
}
