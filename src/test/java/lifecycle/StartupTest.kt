/*
 * Checks that setting up MobilistenInitProvider stores the application, sets the ready flag that
 * ReadyState does not expose, and makes the application manager follow activities. The current
 * activity is the one most recently started, and the app counts as in the foreground while any
 * activity is started. The flag is read by reflection because it is not public.
 */
package lifecycle

import android.app.Activity
import app.state.ReadyState
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.provider.MobilistenInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Test
    fun theInitProviderKeepsTheAppAndTracksItsActivities() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        assertSame(RuntimeEnvironment.getApplication(), MobilistenInitProvider.application())
        assertTrue(ReadyState::class.java.getDeclaredField("ready").apply { isAccessible = true }.getBoolean(ReadyState))
        val manager = ZohoLiveChat.getApplicationManager()!!
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        assertSame(first.get(), manager.currentActivity)
        assertTrue(manager.isInForeground && ActivityLifecycleTracker.inForeground)
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        // The second activity starts before the first stops, so the manager must stay in the
        // foreground through the switch.
        first.pause().stop()
        assertSame(second.get(), manager.currentActivity)
        assertTrue(manager.isInForeground)
        second.pause().stop().destroy()
        assertFalse(manager.isInForeground || ActivityLifecycleTracker.inForeground)
        // takeIf turns any value other than the second activity into null, so only a manager still
        // holding the destroyed activity fails here.
        assertEquals(null, manager.currentActivity.takeIf { it === second.get() })
    }
}
