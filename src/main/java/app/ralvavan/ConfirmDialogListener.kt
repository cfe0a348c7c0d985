/*
 * Turns a confirmed dialog button press into a coroutine launched on the target's lifecycleScope,
 * so the work stops if that screen is destroyed. The kind given at construction chooses the
 * coroutine, and the which argument is ignored.
 */
package app.ralvavan

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import playback.DialogOwner
import playback.DialogOwnerCoroutine

/** Dialog button listener: kind 0 starts [DeleteInfoCoroutine] and kind 1 [DeleteCacheCoroutine]
 * for a SettingsActivity, any other kind starts [DialogOwnerCoroutine] for a [DialogOwner]. */
class ConfirmDialogListener(
    private val kind: Int,
    private val target: Any
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                // This cast throws if target is not a SettingsActivity, so callers must pair kind
                // and target. DeleteInfoClickListener passes kind 0 and SettingsClickHandler
                // passes kind 1, each with its activity.
                val activity = target as com.example.tvapp.SettingsActivity
                activity.lifecycleScope.launch { DeleteInfoCoroutine(activity).run() }
            }
            1 -> {
                val activity = target as com.example.tvapp.SettingsActivity
                activity.lifecycleScope.launch { DeleteCacheCoroutine(activity).run() }
            }
            else -> {
                // Every kind other than 0 and 1, negative ones included, ends up here.
                val owner = target as DialogOwner
                owner.lifecycleScope.launch { DialogOwnerCoroutine(owner).run() }
            }
        }
    }
}
