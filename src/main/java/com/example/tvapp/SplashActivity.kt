/*
 * Shows a fullscreen splash and hands control to SplashCoroutine in lifecycleScope. checkForUpdate
 * fetches update info on the IO dispatcher and decides whether to prompt; otherwise it moves on to
 * MainActivity after a delay. The two paths never both run: after the dialog is shown,
 * checkForUpdate returns, and any later step depends on the dialog's listeners. The skipped
 * version and the last failure time come from the "tvapp_prefs" preferences.
 */
package com.example.tvapp

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import app.ralvavan.PlaybackSpeedClickListener
import app.ralvavan.SplashCoroutine
import app.ralvavan.UpdateDialogListener
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import update.FetchUpdateInfoCoroutine
import update.UpdateInfo

@SuppressLint("CustomSplashScreen")
class SplashActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_splash)

        lifecycleScope.launch { SplashCoroutine(this@SplashActivity).run() }
    }

    /**
     * Any exception from the fetch or the preference reads is swallowed and leads to launchMain,
     * so a failed check never stops startup. Code after withContext resumes on the caller's
     * dispatcher.
     */
    suspend fun checkForUpdate() {
        try {
            val info = withContext(Dispatchers.IO) { FetchUpdateInfoCoroutine(2).run() }

            val currentVersionCode = try {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0).versionCode
            } catch (e: PackageManager.NameNotFoundException) { 1 }

            // The default of -1 means no version has been skipped.
            val skipVersion = getSharedPreferences("tvapp_prefs", MODE_PRIVATE)
                .getInt("skip_update_version", -1)

            val failedTime = getSharedPreferences("tvapp_prefs", MODE_PRIVATE)
                .getLong("update_failed_time", 0L)
            // After a failed update, offer it again only once a day has passed
            val oneDayMs = 24L * 60 * 60 * 1000
            // For example, a failure stored 25 hours ago gives 90,000,000 ms, which is more than
            // 86,400,000, so shouldRetry is true; at 23 hours it is false and no prompt appears.
            val shouldRetry = System.currentTimeMillis() - failedTime > oneDayMs

            // Every condition must hold: the version is newer, it was not skipped, and either no
            // failure was ever stored (0) or more than a day has passed since the failure.
            if (info != null
                && info.versionCode > currentVersionCode
                && info.versionCode != skipVersion
                && (failedTime == 0L || shouldRetry)
            ) {
                showUpdateDialog(info)
                return
            }
        } catch (e: Exception) {
        }
        launchMain()
    }

    fun showUpdateDialog(info: UpdateInfo) {
        val currentVersion = try {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0.0"
        } catch (e: PackageManager.NameNotFoundException) { "1.0.0" }

        val message = buildString {
            append("현재 버전: $currentVersion\n")
            append("최신 버전: ${info.versionName}\n\n")
            append(info.notes)
        }

        // A forced update cannot be cancelled, so Back or an outside tap cannot dismiss it.
        val builder = AlertDialog.Builder(this)
            .setTitle("업데이트 알림")
            .setMessage(message)
            .setCancelable(!info.forced)

        if (info.forced) {
            // A forced update offers only the update button, with selector 0.
            builder.setPositiveButton("업데이트", UpdateDialogListener(this, info, 0))
        } else {
            // An optional update offers three choices: skip (selector 3), later
            // (PlaybackSpeedClickListener with 1), and update (selector 1).
            builder.setNeutralButton("이 버전 건너뛰기", UpdateDialogListener(this, info, 3))
            builder.setNegativeButton("나중에", PlaybackSpeedClickListener(this, 1))
            builder.setPositiveButton("업데이트", UpdateDialogListener(this, info, 1))
        }

        builder.show()
    }

    /**
     * Waits 1500 ms on the main looper, then starts MainActivity and finishes the splash, so Back
     * does not return to it.
     */
    fun launchMain() {
        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, 1500)
    }
}
