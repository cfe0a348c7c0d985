/*
 * Builds a new dialog on every click, with a fresh input already holding the address that is
 * current at that moment.
 */
package app.ralvavan

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.example.tvapp.SettingsActivity
import config.AppConfig
import kotlinx.coroutines.launch

/**
 * "접속 주소 변경": a dialog with the current address; "변경" saves the typed one with
 * changeDomain, "자동 감지" looks it up (PlaybackSpeedClickListener kind 0), "취소" closes.
 * kind names the caller, as in the other listeners; every kind shows the same dialog.
 */
class ChangeDomainClickListener(
    private val kind: Int,
    private val activity: SettingsActivity
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val input = EditText(activity)
        input.setSingleLine()
        input.setText(AppConfig.homepageUrl)
        // A null negative listener only dismisses the dialog, so cancelling leaves the address
        // untouched, which the settings test checks.
        AlertDialog.Builder(activity)
            .setTitle("접속 주소 변경")
            .setView(input)
            .setPositiveButton("변경") { _, _ ->
                activity.lifecycleScope.launch { activity.changeDomain(input.text.toString().trim()) }
            }
            .setNeutralButton("자동 감지", PlaybackSpeedClickListener(activity, 0))
            .setNegativeButton("취소", null)
            .show()
    }
}
