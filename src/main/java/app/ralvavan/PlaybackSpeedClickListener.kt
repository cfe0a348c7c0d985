package app.ralvavan

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.example.tvapp.SettingsActivity
import com.example.tvapp.SplashActivity
import com.example.tvapp.ui.PlaybackActivity
import kotlinx.coroutines.launch
import playback.SpeedSelectListener

/**
 * Dialog button listener for several activities:
 *
 * kind 0 starts [AutoDetectDomainCoroutine] for a [SettingsActivity],
 * kind 1 stores the update failure time and continues the startup of a [SplashActivity],
 * any other kind handles the playback options of a [PlaybackActivity]
 * (which 0 shows the speed choice, which 1 a toast about the quality).
 */
class PlaybackSpeedClickListener(
    private val owner: FragmentActivity,
    private val kind: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                val activity = owner as SettingsActivity
                // Runs in lifecycleScope, so the lookup is cancelled if the activity is destroyed.
                activity.lifecycleScope.launch { AutoDetectDomainCoroutine(activity).run() }
            }
            1 -> {
                val activity = owner as SplashActivity
                // Stored as wall-clock milliseconds since the epoch.
                val currentTimeMillis = System.currentTimeMillis()
                val prefs = activity.getSharedPreferences("tvapp_prefs", Context.MODE_PRIVATE)
                prefs.edit().putLong("update_failed_time", currentTimeMillis).apply()
                // Startup continues only after the failure time has been stored.
                activity.launchMain()
            }
            else -> {
                val activity = owner as PlaybackActivity
                // which is the index of the chosen list item. Only 0 and 1 act; other values do
                // nothing.
                if (which == 0) {
                    val speeds = arrayOf("0.5x", "0.75x", "1.0x (기본)", "1.25x", "1.5x", "2.0x")
                    // Must stay index-aligned with speeds, so item 3 "1.25x" maps to 1.25f.
                    val speedValues = floatArrayOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("재생속도")
                    builder.setItems(speeds, SpeedSelectListener(activity, speedValues, speeds))
                    builder.create().show()
                } else if (which == 1) {
                    Toast.makeText(activity, "화질은 자동 설정됩니다", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
