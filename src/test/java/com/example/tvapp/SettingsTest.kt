/*
 * Robolectric tests that run against the app's real database, preferences and cache directory, so
 * each test seeds or sets up what it needs.
 */
package com.example.tvapp

import android.app.AlertDialog
import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.example.tvapp.data.local.DomainRepository
import com.example.tvapp.data.local.Episode
import com.example.tvapp.data.local.Movie
import com.example.tvapp.data.local.WatchHistory
import config.AppConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import java.io.File

/** The main screen and the settings screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One database handle per test, closed after each test by closeDatabase.
     */
    private val db = appDatabase()

    @After
    fun closeDatabase() = db.close()

    private fun openSettings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * Clicks a settings button, lets pending work run and returns the alert dialog the click
     * opened.
     */
    private fun SettingsActivity.press(buttonId: Int): AlertDialog {
        findViewById<Button>(buttonId).clickAndIdle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** A movie, an episode with its addresses, its watch history and a cached image. */
    private fun seed(): File = runBlocking {
        db.movieDao().insert(Movie("m1", "영화"))
        db.episodeDao().insert(Episode("e1", "https://cdn.example.org/e1.mp4", "https://cdn.example.org/e1.srt"))
        // The 42,000 ms position is what the delete-info test expects to survive.
        db.watchHistoryDao().insert(WatchHistory("e1", 42_000L, 1L))
        // The image sits in a subfolder of cacheDir, so its deletion shows that clearImageCache
        // removes folders recursively.
        File(app.cacheDir, "images/poster.png").apply { parentFile!!.mkdirs(); writeText("png") }
    }

    @Test
    fun mainScreenOpensTheSiteAndTheSettings() {
        // Start-up is awaited so that the address compared below is settled.
        awaitAppStart()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.btn_open_home).performClick()
        val web = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        // The web screen receives the current address as its url extra.
        assertEquals(AppConfig.homepageUrl, web.getStringExtra("url"))
        main.findViewById<Button>(R.id.btn_settings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsShowsTheAddressAndVersionAndBackCloses() {
        awaitAppStart()
        val settings = openSettings()
        assertEquals(AppConfig.homepageUrl, settings.findViewById<TextView>(R.id.tv_homepage_url).text.toString())
        // The version line shows the installed version name together with its build code.
        assertEquals("v1.0.0 (build 1)", settings.findViewById<TextView>(R.id.tv_app_version).text.toString())
        settings.findViewById<Button>(R.id.btn_back).performClick()
        // The back button finishes the settings screen.
        assertTrue(settings.isFinishing)
    }

    @Test
    fun switchesAreStoredAndShownAgain() {
        var settings = openSettings()
        // Each click toggles its switch; the stored values below require the hot-update switch to
        // start on and the popular switch to start off.
        settings.findViewById<Switch>(R.id.switch_hot_update).performClick()
        settings.findViewById<Switch>(R.id.switch_popular).performClick()
        // The defaults passed to getBoolean are the opposite of the expected values, so the
        // assertions pass only if the clicks wrote the keys.
        val prefs = app.getSharedPreferences("tvapp_prefs", Context.MODE_PRIVATE)
        assertFalse(prefs.getBoolean("show_hot_update", true))
        assertTrue(prefs.getBoolean("show_popular", false))
        // A fresh settings screen must show the stored states.
        settings = openSettings()
        assertFalse(settings.findViewById<Switch>(R.id.switch_hot_update).isChecked)
        assertTrue(settings.findViewById<Switch>(R.id.switch_popular).isChecked)
    }

    @Test
    fun clearCacheDeletesAllDataOnlyWhenConfirmed() {
        val image = seed()
        val settings = openSettings()
        // Cancelling the confirmation leaves both the movie and the image in place.
        settings.press(R.id.btn_clear_cache).getButton(AlertDialog.BUTTON_NEGATIVE).clickAndIdle()
        runBlocking { assertEquals(1, db.movieDao().getAll().size) }
        assertTrue(image.exists())

        settings.press(R.id.btn_clear_cache).getButton(AlertDialog.BUTTON_POSITIVE).clickAndIdle()
        // The deletion runs in a coroutine, and its success toast marks the end.
        idleUntil { ShadowToast.getTextOfLatestToast() == "캐시가 삭제되었습니다" }
        // Clear cache removes the rows of all three tables, the watch history included.
        runBlocking {
            assertTrue(db.movieDao().getAll().isEmpty())
            assertNull(db.episodeDao().getById("e1"))
            assertNull(db.watchHistoryDao().getByEpisode("e1"))
        }
        // The nested image went along with the cache directory's contents.
        assertFalse(image.exists())
    }

    @Test
    fun deleteInfoKeepsTheWatchHistory() {
        val image = seed()
        val dialog = openSettings().press(R.id.btn_clear_movie_cache)
        // The confirmation text must start with the info-only question.
        assertTrue(shadowOf(dialog).message.toString().startsWith("영화와 에피소드 정보만 삭제하시겠습니까?"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).clickAndIdle()
        idleUntil { ShadowToast.getTextOfLatestToast() == "영화/에피소드 정보가 삭제되었습니다" }
        runBlocking {
            assertTrue(db.movieDao().getAll().isEmpty())
            assertNull(db.episodeDao().getById("e1"))
            // Only the watch history survives, so the seeded 42,000 ms position is still there.
            assertEquals(42_000L, db.watchHistoryDao().getByEpisode("e1")!!.position)
        }
        assertFalse(image.exists())
    }

    @Test
    fun changeDomainSavesTheCompletedAddressAndClearsVideoAddresses() {
        awaitAppStart()
        seed()
        val settings = openSettings()
        val before = AppConfig.homepageUrl
        var dialog = settings.press(R.id.btn_change_domain)
        val input = shadowOf(dialog).view as EditText
        // The input starts out holding the current address.
        assertEquals(before, input.text.toString())
        input.setText("example.org/")
        // Cancel leaves the address as it was.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).clickAndIdle()
        assertEquals(before, AppConfig.homepageUrl)

        dialog = settings.press(R.id.btn_change_domain)
        (shadowOf(dialog).view as EditText).setText("example.org/")
        // The typed text has no scheme and ends in a slash; the test expects changeDomain to store
        // it as https without the slash in AppConfig and DomainRepository and in the shown
        // address.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).clickAndIdle()
        idleUntil { AppConfig.homepageUrl == "https://example.org" }
        assertEquals("https://example.org", DomainRepository(app).getDomain())
        assertEquals("https://example.org", settings.tvHomepageUrl.text.toString())
        // A domain change must also clear the seeded episode's video and subtitle addresses, which
        // is what clearVideoUrlsOnDomainChange does.
        runBlocking {
            val episode = db.episodeDao().getById("e1")!!
            assertNull(episode.videoUrl)
            assertNull(episode.subtitleUrl)
        }
    }

    @Test
    fun autoDetectFollowsTheRedirectOrReportsTheFailure() {
        val newSite = StubServer(File("missing")).start()
        // oldSite gets newSite's address as its second argument, and detection is then expected to
        // end on newSite.
        val oldSite = StubServer(File("missing"), "${newSite.baseUrl}/").start()
        try {
            // Detection starts from this address, which carries a path on the old site.
            useSiteAddress("${oldSite.baseUrl}/old")
            val settings = openSettings()
            // The neutral button runs the automatic detection.
            settings.press(R.id.btn_change_domain).getButton(AlertDialog.BUTTON_NEUTRAL).clickAndIdle()
            idleUntil { ShadowToast.getTextOfLatestToast() == "접속 주소가 감지되었습니다" }
            assertEquals(newSite.baseUrl, settings.tvHomepageUrl.text.toString())
            assertEquals(newSite.baseUrl, DomainRepository(app).getDomain())
            // detectDomain keeps only scheme, host and port, so the path is dropped and the result
            // equals newSite.baseUrl.
            assertEquals(newSite.baseUrl, AppConfig.homepageUrl)

            // Nothing answers on this address in the test, so detection throws and a failure toast
            // appears.
            AppConfig.saveHomepageUrl("http://127.0.0.1:1")
            settings.press(R.id.btn_change_domain).getButton(AlertDialog.BUTTON_NEUTRAL).clickAndIdle()
            idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("주소 감지 실패") == true }
            // A failed detection leaves the shown address on the last one detected.
            assertEquals(newSite.baseUrl, settings.tvHomepageUrl.text.toString())
        } finally {
            // Both stub servers are stopped even when an assertion fails.
            oldSite.stop()
            newSite.stop()
        }
    }
}
