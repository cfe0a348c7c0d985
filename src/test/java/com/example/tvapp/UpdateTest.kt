/*
 * Exercises the update check against a local stub server whose JSON each test swaps with serve.
 * The results are read through Robolectric shadows: the newest AlertDialog, the next started
 * intent, the latest toast and the app's shared preferences. Skip and failure state lives in
 * "tvapp_prefs", so tests clear or set those keys to pick the branch the splash takes.
 */
package com.example.tvapp

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import com.example.tvapp.data.local.DomainRepository
import config.AppConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

/** The splash's update check, the app's start, and the settings' latest version and update check. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * Null until a test serves JSON. serve stops the old server before starting one with the new
     * content.
     */
    private var server: StubServer? = null
    /**
     * Port 1 on loopback; the tests rely on requests to it failing.
     */
    private val unreachable = "http://127.0.0.1:1/update.json"

    private fun serve(json: String) {
        server?.stop()
        server = startUpdateServer(json)
    }

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("tvapp_prefs", Context.MODE_PRIVATE)

    /** Starts a splash and runs it until it shows an update dialog (returned) or finishes (null). */
    private fun startSplash(): Pair<SplashActivity, AlertDialog?> {
        // A dialog from an earlier splash stays the latest until it is replaced, so only a dialog
        // different from this reference counts as new.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleUntil { splash.isFinishing || ShadowAlertDialog.getLatestAlertDialog() !== before }
        return splash to ShadowAlertDialog.getLatestAlertDialog().takeIf { it !== before }
    }

    private fun assertOpensMain(splash: SplashActivity) {
        idleUntil { splash.isFinishing }
        // By then the splash has finished, and its next started intent must name MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    private fun assertStartsDownload(activity: android.app.Activity) {
        val download = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        // The same apkUrl that updateJson writes, handed to a VIEW intent.
        assertEquals("http://127.0.0.1:1/app.apk", download.dataString)
    }

    @Test
    fun splashGoesOnToMainWhenTheUpdateServerIsUnreachable() {
        AppConfig.updateUrl = unreachable
        val (splash, dialog) = startSplash()
        assertNull(dialog)
        assertOpensMain(splash)
    }

    @Test
    fun optionalUpdateCanBeSkippedPostponedOrDownloaded() {
        serve(updateJson(2))
        var (splash, dialog) = startSplash()
        val message = shadowOf(dialog!!).message.toString()
        // The running app reports 1.0.0, while updateJson(2) offers 1.2.0.
        assertTrue(message, message.contains("현재 버전: 1.0.0") && message.contains("최신 버전: 1.2.0") && message.contains("새 기능"))
        assertEquals("이 버전 건너뛰기", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).text)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).clickAndIdle()
        // Skipping stores the offered versionCode, here 2.
        assertEquals(2, prefs().getInt("skip_update_version", -1))
        assertOpensMain(splash)

        // Version 3 is served next, so the skip of 2 does not hide the dialog.
        serve(updateJson(3))
        startSplash().let { splash = it.first; dialog = it.second }
        assertEquals("나중에", dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).clickAndIdle()
        // Postponing stores a nonzero failure time.
        assertTrue(prefs().getLong("update_failed_time", 0L) > 0L)
        assertOpensMain(splash)

        // Clearing removes that time, so the same version 3 is offered again.
        prefs().edit().clear().commit()
        startSplash().let { splash = it.first; dialog = it.second }
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).clickAndIdle()
        assertStartsDownload(splash)
        assertOpensMain(splash)
    }

    @Test
    fun forcedUpdateOffersOnlyTheDownloadAndClosesTheSplash() {
        serve(updateJson(2, forced = true))
        val (splash, dialog) = startSplash()
        // A forced update can't be dismissed and has no skip or later button, only the download.
        // After the download starts, the splash finishes instead of opening main.
        assertFalse(shadowOf(dialog!!).isCancelable)
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).visibility)
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertEquals("업데이트", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).clickAndIdle()
        assertStartsDownload(splash)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun skippedVersionAndRecentFailureShowNoDialogUntilADayHasPassed() {
        serve(updateJson(2))
        prefs().edit().putInt("skip_update_version", 2).commit()
        startSplash().let { (splash, dialog) -> assertNull(dialog); assertOpensMain(splash) }

        // One hour ago is within a day, so version 2 still shows nothing. clear() also drops the
        // skip set above.
        prefs().edit().clear().putLong("update_failed_time", System.currentTimeMillis() - 60 * 60 * 1000L).commit()
        startSplash().let { (splash, dialog) -> assertNull(dialog); assertOpensMain(splash) }

        // Twenty-five hours ago is past a day, so the dialog returns.
        prefs().edit().putLong("update_failed_time", System.currentTimeMillis() - 25 * 60 * 60 * 1000L).commit()
        assertNotNull(startSplash().second)
    }

    @Test
    fun appStartResolvesTheDefaultOrRestoresTheSavedAddress() {
        // The start must have ended first, or its own save could overwrite the ones below.
        awaitAppStart()
        val app = RuntimeEnvironment.getApplication() as TvApplication
        val repository = DomainRepository(app)
        // An invalid saved address is replaced by the default, both in the repository and in
        // AppConfig.
        repository.saveDomain("not an address")
        app.onCreate()
        idleUntil { repository.getDomain() == AppConfig.DEFAULT_HOMEPAGE_URL && AppConfig.homepageUrl == AppConfig.DEFAULT_HOMEPAGE_URL }

        // A valid saved address is kept and becomes AppConfig.homepageUrl.
        repository.saveDomain("https://saved.example.org")
        app.onCreate()
        idleUntil { AppConfig.homepageUrl == "https://saved.example.org" }
    }

    @Test
    fun settingsShowsTheLatestVersionOrAFailure() {
        serve(updateJson(2))
        var settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // updateInfo is set once the JSON has loaded. The text shows both versionName and
        // versionCode.
        idleUntil { settings.updateInfo != null }
        assertEquals("최신 버전: v1.2.0 (build 2)", settings.latestVersionText.text.toString())

        AppConfig.updateUrl = unreachable
        settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // When the request fails, the text reports a failure instead.
        idleUntil { settings.latestVersionText.text.contains("실패") }
    }

    @Test
    fun checkUpdateOpensTheDialogForANewerVersionAndToastsOtherwise() {
        // Version 1 is not newer than the running app, so the check only toasts.
        serve(updateJson(1))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val check = settings.findViewById<Button>(R.id.btn_check_update)
        check.clickAndIdle()
        idleUntil { ShadowToast.getTextOfLatestToast() == "최신 버전입니다" }

        serve(updateJson(2))
        check.clickAndIdle()
        // Version 2 is newer, so a dialog opens, and its positive button starts the download from
        // settings.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).clickAndIdle()
        assertStartsDownload(settings)

        AppConfig.updateUrl = unreachable
        check.clickAndIdle()
        idleUntil { ShadowToast.getTextOfLatestToast() == "업데이트 정보를 가져오지 못했습니다" }
        // A failed check toasts and leaves updateInfo null.
        assertNull(settings.updateInfo)
    }
}
