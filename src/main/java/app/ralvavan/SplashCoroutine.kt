/*
 * Lets the splash run its update check from a coroutine; what follows is up to checkForUpdate.
 */
package app.ralvavan

import com.example.tvapp.SplashActivity

/** The splash screen's start: checks for an update, then goes on to the main screen. */
class SplashCoroutine(private val activity: SplashActivity) {
    suspend fun run() {
        activity.checkForUpdate()
    }
}
