/*
 * Native player screen: it plays the address from its intent, keeps the chosen speed and routes
 * MENU and BACK through dialogs, while its DialogOwner members let the exit path save the
 * position.
 */
package com.example.tvapp.ui

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.ralvavan.ConfirmDialogListener
import app.ralvavan.PlaybackSpeedClickListener
import com.example.tvapp.R
import playback.DialogOwner

/** Plays the "url" extra in a VideoView; MENU shows the options, BACK asks before leaving. */
class PlaybackActivity : FragmentActivity(), DialogOwner {

    /**
     * Assigned first in onCreate; playbackPosition reads it, so it must not be read before then.
     */
    lateinit var videoView: VideoView
    /**
     * Empty when the intent has none, and then DialogOwnerCoroutine saves nothing.
     */
    override var episodeId = ""
    var playbackSpeed = 1.0f
        private set
    /**
     * Null until the video is prepared; a speed chosen earlier waits in playbackSpeed and is
     * applied from the prepared listener.
     */
    private var mediaPlayer: MediaPlayer? = null

    override val playbackPosition: Long
        get() = videoView.currentPosition.toLong()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playback)
        videoView = findViewById(R.id.video_view)
        episodeId = intent.getStringExtra("episodeId") ?: ""
        val url = intent.getStringExtra("url")
        // Without an address the screen closes before any listener is set or playback begins.
        if (url.isNullOrEmpty()) {
            finish()
            return
        }
        videoView.setOnPreparedListener { player ->
            mediaPlayer = player
            applySpeed()
        }
        videoView.setVideoURI(Uri.parse(url))
        videoView.start()
    }

    fun setPlaybackSpeed(speed: Float) {
        playbackSpeed = speed
        applySpeed()
    }

    private fun applySpeed() {
        // Does nothing before preparation; the assignment is what applies the speed to the player.
        mediaPlayer?.let { it.playbackParams = it.playbackParams.setSpeed(playbackSpeed) }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_MENU -> AlertDialog.Builder(this)
                .setTitle("재생 옵션")
                .setItems(arrayOf("재생속도", "화질"), PlaybackSpeedClickListener(this, 2))
                .show()
            KeyEvent.KEYCODE_BACK -> AlertDialog.Builder(this)
                .setMessage("재생을 종료하시겠습니까?")
                .setPositiveButton("종료", ConfirmDialogListener(2, this))
                .setNegativeButton("취소", null)
                .show()
            else -> return super.onKeyDown(keyCode, event)
        }
        // Both handled keys return true, so BACK never closes the screen directly and only the
        // dialog's confirm button leads to closing.
        return true
    }
}
