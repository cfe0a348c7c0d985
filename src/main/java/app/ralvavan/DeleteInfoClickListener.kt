/*
 * Nothing is deleted here. The positive button hands the work to ConfirmDialogListener kind 0, and
 * Cancel has a null listener, so it only dismisses the dialog.
 */
package app.ralvavan

import android.app.AlertDialog
import android.view.View
import com.example.tvapp.SettingsActivity

/**
 * Click listener for [SettingsActivity]:
 *
 * mode 0 asks before deleting the movie/episode info,
 * any other mode closes the activity.
 */

class DeleteInfoClickListener(
    private val activity: SettingsActivity,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                AlertDialog.Builder(activity)
                    .setTitle("영화/에피소드 정보 삭제")
                    .setMessage("영화와 에피소드 정보만 삭제하시겠습니까?\n\n보존 항목:\n- 시청 기록\n- 재생 위치\n\n삭제 항목:\n- 영화/에피소드 정보\n- 이미지 캐시")
                    .setPositiveButton("삭제", ConfirmDialogListener(0, activity))
                    .setNegativeButton("취소", null)
                    .show()
            }
            else -> {
                // This finishes the activity directly, with no confirmation.
                activity.finish()
            }
        }
    }
}
