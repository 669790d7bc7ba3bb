/*
 * Starts the library with the app: the manifest declares this provider, so Android creates it
 * before the app's first activity. It keeps the application, registers the activity trackers and
 * marks the library ready. It serves no content.
 */
package com.zoho.livechat.android.provider

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import app.state.ReadyState
import com.zoho.livechat.android.ZohoLiveChat
import lifecycle.ActivityLifecycleTracker

class MobilistenInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        val app = context?.applicationContext as? Application ?: return false
        application = app
        app.registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
        app.registerActivityLifecycleCallbacks(ZohoLiveChat.getApplicationManager()!!)
        ReadyState.markReady()
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        @Volatile
        private var application: Application? = null

        @JvmStatic
        fun application(): Application? = application
    }
}
