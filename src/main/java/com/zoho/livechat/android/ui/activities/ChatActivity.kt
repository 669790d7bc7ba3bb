/*
 * Hosts the chat screen under its toolbar: ChatFragment for the chat that the intent names
 * ("chid", "conversation_id"), and on top of it, when the intent sets "show_image_viewer", the
 * image viewer for the extras chat_id, message_id, display_name, file_name and time.
 */
package com.zoho.livechat.android.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import app.chatimage.ChatImageViewerFragment
import base.BaseFragment
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.ui.ChatFragment

/**
 * Builds the chat screen only on a fresh start and routes the back press to the top visible
 * BaseFragment first.
 */
class ChatActivity : AppCompatActivity() {
    lateinit var toolbar: Toolbar
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.siq_activity_chat)
        toolbar = findViewById(R.id.siq_chat_toolbar)
        setSupportActionBar(toolbar)
        // After recreation the fragment manager restores the fragments it held, so adding them
        // again here would stack duplicates.
        if (savedInstanceState != null) return
        // commitNow runs the replace at once, so the chat fragment is in the container before the
        // image viewer transaction is queued above it.
        supportFragmentManager.beginTransaction()
            .replace(R.id.siq_chat_container, ChatFragment().apply {
                // A missing extra puts a null value into the bundle.
                arguments = bundleOf("chid" to intent.getStringExtra("chid"), "conversation_id" to intent.getStringExtra("conversation_id"))
            })
            .commitNow()
        // The viewer is added over the chat fragment, not in its place, and put on the back stack,
        // so back removes it and shows the chat again; a missing "time" extra gives 0.
        if (intent.getBooleanExtra("show_image_viewer", false)) {
            supportFragmentManager.beginTransaction()
                .add(R.id.siq_chat_container, ChatImageViewerFragment().apply {
                    arguments = bundleOf(
                        "chat_id" to intent.getStringExtra("chat_id"),
                        "message_id" to intent.getStringExtra("message_id"),
                        "display_name" to intent.getStringExtra("display_name"),
                        "file_name" to intent.getStringExtra("file_name"),
                        "time" to intent.getLongExtra("time", 0L)
                    )
                })
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Takes a View visibility value such as View.VISIBLE or View.GONE.
     */
    fun setChatToolbarVisibility(visibility: Int) {
        toolbar.visibility = visibility
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // If the last visible fragment is not a BaseFragment, the cast gives null and the default
        // back handling runs; a BaseFragment that returns true consumes the press.
        val top = supportFragmentManager.fragments.lastOrNull { it.isVisible } as? BaseFragment
        if (top?.onBackPressed() == true) return
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }
}
