/*
 * which is the tapped row's index, and both arrays need an entry at that index.
 */
package playback

import android.content.DialogInterface
import android.widget.Toast
import com.example.tvapp.ui.PlaybackActivity

/** Sets the chosen playback speed; speedValues and speeds are index-aligned. */
class SpeedSelectListener(
    private val activity: PlaybackActivity,
    private val speedValues: FloatArray,
    private val speeds: Array<String>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The player test expects index 3 to give speed 1.25 with the toast label 1.25x.
        activity.setPlaybackSpeed(speedValues[which])
        Toast.makeText(activity, "재생속도: ${speeds[which]}", Toast.LENGTH_SHORT).show()
    }
}
