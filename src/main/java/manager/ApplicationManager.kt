/*
 * Knows the app the library runs in: its application, the activity now shown, and whether the app
 * is in the foreground, which ActivityLifecycleTracker reports.
 */
package manager

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * Tracks activities only once registered for activity callbacks. Only the started, resumed and
 * destroyed callbacks change currentActivity, and no callback here touches isInForeground.
 */
class ApplicationManager : Application.ActivityLifecycleCallbacks {
    /**
     * Read from the provider on each access, so it is null until the app is available.
     */
    val application: Application?
        get() = MobilistenInitProvider.application()

    var currentActivity: Activity? = null
        private set

    var isInForeground = false
        private set

    fun onEnterForeground() {
        isInForeground = true
        LiveChatUtil.log("app entered the foreground")
    }

    fun onEnterBackground() {
        isInForeground = false
        LiveChatUtil.log("app entered the background")
    }

    override fun onActivityStarted(activity: Activity) {
        // Both started and resumed set it, so an activity counts as current before it resumes.
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The identity check keeps a newer activity in place when an older one is destroyed later.
        // Otherwise the reference is held until that activity is destroyed.
        if (currentActivity === activity) currentActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
