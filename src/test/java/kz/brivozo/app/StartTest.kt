/*
 * Checks the first screen: a full-screen splash with its version label, the portal root loaded,
 * and a splash that outlasts a fast page finish.
 */
package kz.brivozo.app

import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun startShowsTheSplashFullScreenLoadsThePortalAndFadesNoSoonerThanMinimum() {
        val activity = start().get()
        val splash = activity.findViewById<View>(R.id.splashContainer)
        assertEquals("ver. 0.7.1", activity.text(R.id.splashVersion))
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        assertEquals(HOME, shadowOf(activity.web).lastLoadedUrl)

        activity.finishPage(HOME)
        // The clock moves only with idle, so the splash still shows 1100 ms after start and is
        // gone by 1500 ms.
        idle(1100)
        assertEquals(View.VISIBLE, splash.visibility)
        idle(400)
        assertEquals(View.GONE, splash.visibility)
    }
}
