package app.ralvavan

import android.app.AlertDialog
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.example.tvapp.SettingsActivity
import kotlinx.coroutines.launch

/**
 * View click listener for several targets:
 *
 * kind 0 asks before deleting all cached data of a [SettingsActivity],
 * kind 1 starts [ClearCacheCoroutine] for a [SettingsActivity],
 * any other kind flips the toggle button and mode flag of a date picker.
 */

class SettingsClickHandler(
    private val kind: Int,
    private val target: Any
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                // kind and target must match; a different target type throws ClassCastException.
                val activity = target as SettingsActivity
                // Nothing is deleted here; only the positive button does that, through
                // ConfirmDialogListener kind 1.
                AlertDialog.Builder(activity)
                    .setTitle("캐시 삭제")
                    .setMessage("모든 캐시 데이터를 삭제하시겠습니까?\n\n삭제 항목:\n- 영화/에피소드 정보\n- 시청 기록\n- 이미지 캐시")
                    .setPositiveButton("삭제", ConfirmDialogListener(1, activity))
                    .setNegativeButton("취소", null)
                    .show()
            }
            1 -> {
                val activity = target as SettingsActivity
                // Runs in lifecycleScope, so it is cancelled if the activity is destroyed.
                activity.lifecycleScope.launch { ClearCacheCoroutine(activity).run() }
            }
            else -> {
                val picker = target as com.google.android.material.datepicker.r_2
                picker.S.setEnabled(picker.d().f())
                picker.Q.toggle()
                // 1 becomes 0, and any other value becomes 1.
                picker.F = if (picker.F == 1) 0 else 1
                picker.h(picker.Q)
                picker.g()
            }
        }
    }
}
