/*
 * Drives the app from its launcher the way a user would. Each next screen is built from the intent
 * the previous one started, read back with shadowOf(...).nextStartedActivity. idleUntil runs the
 * main looper until a screen has done its background work. The stub server's address is set before
 * any activity starts, and the server is stopped in finally even when a step throws.
 */
package com.example.tvapp

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File

/**
 * The README's start command (`mvn -B test -Dtest=StartApp`), not part of the test run: starts the
 * stub update server on stubs/update.json, starts the manifest's launcher activity in Robolectric,
 * follows the screens it opens (splash, main, then settings through the main screen's button)
 * and prints what each one shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = StubServer(File("stubs/update.json")).start()
        // Set before the splash is built, so the splash's update check requests the local server.
        config.AppConfig.updateUrl = "${server.baseUrl}/update.json"
        try {
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val splash = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            show(splash)
            // Only after the splash has finished is the intent it started read back.
            idleUntil { splash.isFinishing }
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
            show(main)
            main.findViewById<Button>(R.id.btn_settings).performClick()
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            // The latest-version text ends with "..." while loading, so printing earlier would
            // show only that placeholder.
            idleUntil { !settings.latestVersionText.text.endsWith("...") }
            show(settings)
        } finally {
            server.stop()
        }
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        fun walk(view: View) {
            // Buttons are TextViews too, so their labels print as well. The walk is depth first
            // from the decor view.
            if (view is TextView) println("  ${view.javaClass.simpleName}: ${view.text}")
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
    }
}
