/*
 * Tracks app-wide foreground state by counting started activities, flipping a shared flag and
 * notifying the application manager only when the count crosses between zero and one.
 */
package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.zoho.livechat.android.ZohoLiveChat

internal class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    companion object {
        var inForeground = false
            private set
    }
    // The app is in the foreground while at least one activity is started
    private var  startedActivities=0
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        // Pre-increment makes only the 0-to-1 step fire, so starting a second activity while one
        // is already started changes nothing.
        if(++startedActivities==1){
            inForeground = true
            ZohoLiveChat.getApplicationManager()?.onEnterForeground()
        }
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        // Fires only when the last started activity stops (1 to 0); the safe call skips
        // notification if no manager exists.
        if(--startedActivities==0){
            inForeground = false
            ZohoLiveChat.getApplicationManager()?.onEnterBackground()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
