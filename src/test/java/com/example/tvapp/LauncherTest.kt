/*
 * Starts the app the way the launcher would and checks where the splash screen leads.
 */
package com.example.tvapp

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun launcherSplashFindsNoNewerVersionAndOpensMain() {
        // The update JSON is built from 1, and the test expects the splash to find nothing newer
        // and move on to MainActivity.
        val server = startUpdateServer(updateJson(1))
        try {
            val app = RuntimeEnvironment.getApplication()
            assertTrue(app is TvApplication)
            // Taking the class from the launcher intent tests the manifest's choice instead of
            // naming SplashActivity directly.
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            val splash = Robolectric.buildActivity(cls, intent).setup().get()
            assertTrue(splash is SplashActivity)
            // The started activity is read only once the splash is finishing, after its
            // asynchronous update check.
            idleUntil { splash.isFinishing }
            assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        } finally {
            server.stop()
        }
    }
}
