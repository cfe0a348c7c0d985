/*
 * Each change of the switch is written to show_popular in tvapp_prefs, the same preferences file
 * PlaybackSpeedClickListener uses. apply() commits in the background without blocking the UI
 * thread.
 */
package app.ralvavan

import android.content.Context
import android.widget.CompoundButton
import com.example.tvapp.SettingsActivity

//  인기작 표시 여부 SharedPreferences 저장
class ShowPopularListener(private val settingsActivity: SettingsActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val prefs = settingsActivity.getSharedPreferences("tvapp_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("show_popular", isChecked).apply()
    }
}
