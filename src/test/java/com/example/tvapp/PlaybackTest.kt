/*
 * Robolectric tests for PlaybackActivity's MENU and BACK dialogs, plus one for
 * SettingsClickHandler kind 2 on a date picker object.
 */
package com.example.tvapp

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.ralvavan.SettingsClickHandler
import com.example.tvapp.ui.PlaybackActivity
import com.google.android.material.datepicker.r_2
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

/** The native player's options and exit dialog, and the date picker's toggle. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val url = "https://cdn.example.org/e1.mp4"

    /**
     * Opens the player with episode e1 and an MP4 address, so saving on exit has an episode to key
     * the position to.
     */
    private fun open(): PlaybackActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PlaybackActivity::class.java)
            .putExtra("url", url).putExtra("episodeId", "e1")
        return Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup().get()
    }

    /**
     * Sends only a key-down, which onKeyDown handles, and returns the dialog that the key opened.
     */
    private fun PlaybackActivity.press(keyCode: Int): AlertDialog {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Clicks a list row and returns the newest dialog, which is the next one when the row opens
     * another.
     */
    private fun AlertDialog.choose(position: Int): AlertDialog {
        listView.performItemClick(null, position, position.toLong())
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun menuSetsTheSpeedOrTellsAboutTheQuality() {
        val activity = open()
        val video = shadowOf(activity.videoView)
        // The intent's address reached the VideoView, and playback was started in onCreate.
        assertEquals(url, video.videoURIString)
        assertEquals(ShadowVideoView.START, video.currentVideoState)

        val options = activity.press(KeyEvent.KEYCODE_MENU)
        assertEquals(listOf("재생속도", "화질"), (0 until options.listView.adapter.count).map { options.listView.adapter.getItem(it) })
        // Item 0 leads to the speed list, whose item 3 is expected to be 1.25 labelled 1.25x and
        // is applied through SpeedSelectListener.
        options.choose(0).choose(3)
        assertEquals(1.25f, activity.playbackSpeed)
        assertEquals("재생속도: 1.25x", ShadowToast.getTextOfLatestToast())

        // The second item only shows a toast and changes no speed.
        activity.press(KeyEvent.KEYCODE_MENU).choose(1)
        assertEquals("화질은 자동 설정됩니다", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backAsksThenSavesThePositionAndCloses() {
        val activity = open()
        // Robolectric's VideoView shadow reports this as the current position, and
        // playbackPosition turns it into 61,000 ms.
        activity.videoView.seekTo(61_000)
        var dialog = activity.press(KeyEvent.KEYCODE_BACK)
        assertEquals("재생을 종료하시겠습니까?", dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        // Cancelling leaves the screen open and saves nothing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).clickAndIdle()
        assertFalse(activity.isFinishing)

        dialog = activity.press(KeyEvent.KEYCODE_BACK)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).clickAndIdle()
        idleUntil { activity.isFinishing }
        val db = appDatabase()
        // The confirm button went through the save path, so the stored position equals the seek.
        assertEquals(61_000L, runBlocking { db.watchHistoryDao().getByEpisode("e1")!!.position })

        // Leaving before the video has loaded keeps the stored position.
        val unloaded = open()
        // Its position is 0, which DialogOwnerCoroutine declines to save, so the 61,000 from the
        // first player is still the stored value.
        unloaded.press(KeyEvent.KEYCODE_BACK).getButton(AlertDialog.BUTTON_POSITIVE).clickAndIdle()
        idleUntil { unloaded.isFinishing }
        assertEquals(61_000L, runBlocking { db.watchHistoryDao().getByEpisode("e1")!!.position })
        db.close()
    }

    @Test
    fun datePickerToggleFlipsTheInputModeAndFollowsTheSelection() {
        // The toggle is clicked twice; the second click is made with a selection set, and the
        // assertions after it expect every checked state back at its first value.
        val picker = r_2(RuntimeEnvironment.getApplication())
        val toggle = SettingsClickHandler(2, picker)
        toggle.onClick(picker.Q)
        assertFalse(picker.S.isEnabled)
        assertTrue(picker.Q.isChecked)
        assertEquals(1, picker.F)
        assertEquals(View.VISIBLE, picker.textInput.visibility)
        assertEquals(View.GONE, picker.calendarInput.visibility)

        picker.d().selection = 0L
        toggle.onClick(picker.Q)
        assertTrue(picker.S.isEnabled)
        assertFalse(picker.Q.isChecked)
        assertEquals(0, picker.F)
        assertEquals(View.VISIBLE, picker.calendarInput.visibility)
    }
}
