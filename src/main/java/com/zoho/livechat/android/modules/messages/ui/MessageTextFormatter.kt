/*
 * Puts message text into a bubble with its links made tappable: each web address opens through a
 * UrlClickSpan of the chat screen that shows the bubble. On the visitor's own (outgoing) bubble,
 * whose colour is the link colour's, a link takes the bubble's text colour.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.widget.TextView
import androidx.fragment.app.FragmentActivity

object MessageTextFormatter {
    @JvmStatic
    fun setMessageText(textView: TextView, text: String, isOutgoing: Boolean) {
        val spannable = SpannableString(text)
        val chatFragment = (textView.context as? FragmentActivity)?.supportFragmentManager?.fragments
            ?.filterIsInstance<ChatFragment>()?.firstOrNull()
        if (chatFragment != null && Linkify.addLinks(spannable, Linkify.WEB_URLS)) {
            spannable.getSpans(0, spannable.length, URLSpan::class.java).forEach { span ->
                val start = spannable.getSpanStart(span)
                val end = spannable.getSpanEnd(span)
                spannable.removeSpan(span)
                spannable.setSpan(UrlClickSpan(span.url, chatFragment), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // set after the link's span, so that it draws over the link's colour
                if (isOutgoing) spannable.setSpan(ForegroundColorSpan(textView.currentTextColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            textView.movementMethod = LinkMovementMethod.getInstance()
        }
        textView.text = spannable
    }
}
