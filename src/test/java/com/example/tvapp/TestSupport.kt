/*
 * Shared helpers for the Robolectric tests. idleUntil drives the paused main looper while real
 * background threads finish. startUpdateServer and updateJson set up what the update check reads.
 * awaitAppStart and useSiteAddress keep TvApplication's own start from racing a test over the
 * saved site address.
 */
package com.example.tvapp

import android.os.Looper
import android.view.View
import com.example.tvapp.data.local.AppDatabase
import com.example.tvapp.data.local.DomainRepository
import config.AppConfig
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File
import java.time.Duration

/** Runs the main looper (moving its clock on) until done() holds; IO work finishes on real threads. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val deadline = System.nanoTime() + timeoutMs * 1_000_000
    while (!done()) {
        // Throws IllegalStateException with "timed out" once the deadline passes while done() is
        // still false; the default of 10_000 ms becomes 10_000_000_000 ns.
        check(System.nanoTime() < deadline) { "timed out" }
        // Moves the looper's clock 100 ms so delayed posts run, then the short real sleep lets IO
        // threads progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/** The stub update server of stubs/ serving [json] (none: 404), with AppConfig.updateUrl pointing at it. */
fun startUpdateServer(json: String?, newSite: String = ""): StubServer {
    val file = File.createTempFile("update", ".json").apply { deleteOnExit() }
    // With no JSON the file is removed, so the server's isFile check fails and /update.json
    // answers 404.
    if (json == null) file.delete() else file.writeText(json)
    val server = StubServer(file, newSite).start()
    AppConfig.updateUrl = "${server.baseUrl}/update.json"
    return server
}

/**
 * versionName follows the code, so 2 gives "1.2.0". The apkUrl is the one the download assertions
 * expect.
 */
fun updateJson(versionCode: Int, forced: Boolean = false) =
    """{"versionCode":$versionCode,"versionName":"1.$versionCode.0","notes":"새 기능","forced":$forced,"apkUrl":"http://127.0.0.1:1/app.apk"}"""

/** Clicks the view and runs what the click posted (dialog buttons post their listener's call). */
fun View.clickAndIdle() {
    performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** A second connection to the app's database, for putting rows in and reading them back. */
fun appDatabase() = AppDatabase.getDatabase(RuntimeEnvironment.getApplication())

/** Waits until TvApplication's start has saved the resolved site address and ended, so it can't overwrite a test's address. */
fun awaitAppStart() = idleUntil {
    // Both conditions must hold. First, the saved domain equals AppConfig.homepageUrl. Second, no
    // thread has a frame in a class whose name starts with the prefix for code nested in
    // TvApplication.onCreate, as its lambdas are.
    DomainRepository(RuntimeEnvironment.getApplication()).getDomain()?.let { it == AppConfig.homepageUrl } == true &&
        Thread.getAllStackTraces().values.none { stack -> stack.any { it.className.startsWith("com.example.tvapp.TvApplication\$onCreate") } }
}

/** Makes [url] the site address, saved as the app's start would find it. */
fun useSiteAddress(url: String) {
    awaitAppStart()
    // Saved both in the repository and in AppConfig, the two places the tests read the address
    // from.
    DomainRepository(RuntimeEnvironment.getApplication()).saveDomain(url)
    AppConfig.saveHomepageUrl(url)
}
