/*
 * Handles the update dialog's buttons for both the splash and the settings screen; kind picks what
 * happens after the choice.
 */
package app.ralvavan

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.example.tvapp.SplashActivity
import update.UpdateInfo

/**
 * Update dialog button listener: kinds 0 to 2 start the download of the update's APK, then
 * kind 0 (forced, splash) closes the splash, kind 1 (optional, splash) goes on to the main screen
 * and kind 2 (settings) does nothing more; kind 3 skips this version and goes on to the main screen.
 */
class UpdateDialogListener(
    private val activity: FragmentActivity,
    private val info: UpdateInfo,
    private val kind: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Skipping stores the version code under skip_update_version in tvapp_prefs before
        // leaving; kinds 1 and 3 cast to SplashActivity, so they must only be used from the
        // splash.
        if (kind == 3) {
            activity.getSharedPreferences("tvapp_prefs", Context.MODE_PRIVATE)
                .edit().putInt("skip_update_version", info.versionCode).apply()
            (activity as SplashActivity).launchMain()
            return
        }
        // ACTION_VIEW hands the APK address to whichever app the system picks; kind 2 matches no
        // branch, so the settings screen stays open.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl)))
        when (kind) {
            0 -> activity.finish()
            1 -> (activity as SplashActivity).launchMain()
        }
    }
}
