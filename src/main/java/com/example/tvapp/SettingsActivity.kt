/*
 * Builds the settings screen: it shows the configured homepage URL and the installed version,
 * loads two toggles from the "tvapp_prefs" preferences, and starts an update check tied to the
 * activity's lifecycle. Each button and switch is given a listener object that receives this
 * activity and, for some, an integer selector, so one listener class can serve several controls.
 * tvHomepageUrl, latestVersionText and updateInfo are public, so code outside the activity can
 * reach them. showUpdateDialog builds a dismissible prompt from an UpdateInfo.
 */
package com.example.tvapp

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.ralvavan.ChangeDomainClickListener
import app.ralvavan.DeleteInfoClickListener
import app.ralvavan.HotUpdateCheckedListener
import app.ralvavan.SettingsClickHandler
import app.ralvavan.ShowPopularListener
import app.ralvavan.UpdateCheckCoroutine
import app.ralvavan.UpdateDialogListener
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import config.AppConfig
import update.UpdateInfo

class SettingsActivity : FragmentActivity() {

    /**
     * Public lateinit views are assigned in onCreate, and reading one before findViewById has run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var tvHomepageUrl: TextView
    private lateinit var tvAppVersion: TextView
    lateinit var latestVersionText: TextView
    private lateinit var btnClearCache: Button
    private lateinit var btnClearMovieCache: Button
    private lateinit var btnCheckUpdate: Button
    private lateinit var btnBack: Button
    private lateinit var btnChangeDomain: Button
    private lateinit var switchHotUpdate: Switch
    private lateinit var switchPopular: Switch

    /**
     * Starts as null, and nothing in this class assigns it.
     */
    var updateInfo: UpdateInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fullscreen flag is set before setContentView, so the layout is inflated without the
        // status bar.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_settings)

        tvHomepageUrl = findViewById(R.id.tv_homepage_url)
        tvAppVersion = findViewById(R.id.tv_app_version)
        latestVersionText = findViewById(R.id.tv_latest_version)
        btnClearCache = findViewById(R.id.btn_clear_cache)
        btnClearMovieCache = findViewById(R.id.btn_clear_movie_cache)
        btnCheckUpdate = findViewById(R.id.btn_check_update)
        btnBack = findViewById(R.id.btn_back)
        btnChangeDomain = findViewById(R.id.btn_change_domain)
        switchHotUpdate = findViewById(R.id.switch_hot_update)
        switchPopular = findViewById(R.id.switch_popular)

        tvHomepageUrl.text = AppConfig.homepageUrl

        // A missing key falls back to its default, so the hot-update switch starts on and the
        // popular switch starts off.
        val prefs = getSharedPreferences("tvapp_prefs", MODE_PRIVATE)
        switchHotUpdate.isChecked = prefs.getBoolean("show_hot_update", true)

        switchPopular.isChecked = prefs.getBoolean("show_popular", false)

        // PackageInfo.versionName can be null, and both a null value and a missing package fall
        // back to "1.0.0".
        val versionName = try {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0.0"
        } catch (e: PackageManager.NameNotFoundException) { "1.0.0" }

        // The deprecated Int versionCode is read with the warning suppressed, and it falls back to
        // 1 if the package lookup fails.
        val versionCode = try {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) { 1 }

        // For example, versionName "2.3" and versionCode 23 give "v2.3 (build 23)".
        tvAppVersion.text = "v$versionName (build $versionCode)"

        // This runs after all views are bound because it receives this activity, and
        // lifecycleScope cancels it when the activity is destroyed.
        lifecycleScope.launch { UpdateCheckCoroutine(this@SettingsActivity).run() }

        switchHotUpdate.setOnCheckedChangeListener(HotUpdateCheckedListener(this))
        switchPopular.setOnCheckedChangeListener(ShowPopularListener(this))
        // The integer chooses the behaviour inside shared listener classes: SettingsClickHandler
        // gets 0 here and 1 for the update button, and DeleteInfoClickListener gets 0 here and 1
        // for the back button.
        btnClearCache.setOnClickListener(SettingsClickHandler(0, this))
        btnClearMovieCache.setOnClickListener(DeleteInfoClickListener(this, 0))
        btnChangeDomain.setOnClickListener(ChangeDomainClickListener(2, this))
        btnCheckUpdate.setOnClickListener(SettingsClickHandler(1, this))
        btnBack.setOnClickListener(DeleteInfoClickListener(this, 1))
    }

    /**
     * The dialog is always cancellable here. The positive button passes info to
     * UpdateDialogListener with selector 2, and the negative button has a null listener, so it
     * only dismisses.
     */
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

        AlertDialog.Builder(this)
            .setTitle("업데이트 알림")
            .setMessage(message)
            .setPositiveButton("업데이트", UpdateDialogListener(this, info, 2))
            .setNegativeButton("나중에", null)
            .show()
    }
}
