/*
 * Writes the hot-update switch to tvapp_prefs on every change; apply returns at once and writes to
 * disk later, but later reads already see the new value.
 */
package app.ralvavan

import android.content.Context
import android.widget.CompoundButton
import com.example.tvapp.SettingsActivity

// 핫 업데이트 표시 여부 SharedPreferences 저장
class HotUpdateCheckedListener(private val settingsActivity: SettingsActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val prefs = settingsActivity.getSharedPreferences("tvapp_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("show_hot_update", isChecked).apply()
    }
}
