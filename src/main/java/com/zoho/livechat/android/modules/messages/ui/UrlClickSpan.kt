/*
 * Turns a stretch of message text into a link that opens its stored URL when tapped. The span is
 * drawn underlined in the link colour taken from the owning fragment's activity.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.zoho.livechat.android.utils.LiveChatUtil
import ui.ColorUtils

/**
 * Part of [ChatFragment] class.
 * @property url link which will be opened when clicked.
 *
 * A class that extends [ClickableSpan].
 * Used to implement the functionality to open links clicked in conversations.
 */
class UrlClickSpan internal constructor(private val url: String, private val chatFragment: ChatFragment) : ClickableSpan() {
    override fun onClick(textView: View) {
        // The tapped view is ignored; only the URL given at construction is opened.
        LiveChatUtil.openUrl(url)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // The colour is read again on every draw, using the fragment's current activity.
        ds.color = ColorUtils.getLinkColor(chatFragment.activity)
        ds.isUnderlineText = true
    }
}
