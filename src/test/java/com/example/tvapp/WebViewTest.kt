/*
 * Each test opens WebViewActivity with an intent carrying url, episodeId and savedPosition, then
 * plays the page's part by hand. It calls the WebViewClient and WebChromeClient directly, reads
 * the shadow's last evaluated script and loaded HTML, and answers scripts through their stored
 * callbacks. Scripts are told apart by text inside them, and position writes are checked through a
 * separate database connection.
 */
package com.example.tvapp

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import app.ralvavan.AndroidBridge
import app.ralvavan.JsResultLogger
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/** The web player. Robolectric's WebView runs no script, so the test answers for the page. */
@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    /**
     * Opened once per test instance and closed after each test.
     */
    private val db = appDatabase()

    @After
    fun closeDatabase() = db.close()

    private fun open(url: String?, episodeId: String = "e1", savedPosition: Long = 0): WebViewActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra("url", url).putExtra("episodeId", episodeId).putExtra("savedPosition", savedPosition)
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    }

    private val WebViewActivity.web: ShadowWebView get() = shadowOf(webView)

    /**
     * Runs main-looper posts due within ms; 0 runs only what is already due.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** What detectVideoUrl's script returns for a page: the JSON text, as evaluateJavascript hands it on. */
    private fun pageResult(video: String) = JSONObject.quote("""{"video":"$video","subtitle":""}""")

    /** Runs [script] in Rhino on a page whose first video is [video], giving its result as evaluateJavascript does. */
    private fun runOnPage(script: String, video: String): String = Context.enter().use { cx ->
        val scope = cx.initStandardObjects()
        // The fake document's querySelector returns the given literal, such as "null" for no
        // video, and the script reads that as its video element.
        cx.evaluateString(scope, "var document = { querySelector: function() { return $video; } };", "page", 1, null)
        // The result is turned into a string and quoted, as evaluateJavascript would report it.
        JSONObject.quote(Context.toString(cx.evaluateString(scope, script, "script", 1, null)))
    }

    /** Loads the page and answers the detection script with [result]. */
    private fun WebViewActivity.detect(result: String) {
        web.webViewClient.onPageFinished(webView, "https://site.example.org/watch")
        // Lets the posted detection script run; that script is recognized by the "player_aaaa"
        // text.
        idleFor(0)
        assertTrue(web.lastEvaluatedJavascript.contains("player_aaaa"))
        web.lastEvaluatedJavascriptCallback.onReceiveValue(result)
    }

    @Test
    fun detectionPlaysAFoundAddressAndNeedsAUrl() {
        // With no url, the activity finishes at once.
        assertTrue(open(null).isFinishing)
        val activity = open("https://site.example.org/watch")
        activity.detect(pageResult("https://x.b-cdn.net/a.mp4"))
        assertTrue(activity.isWebViewPlaybackActive)
        assertEquals("https://x.b-cdn.net/a.mp4", activity.pendingUrl)
    }

    @Test
    fun missesRetryReadVidFromAttempt11AndPlayInThePageAfter30() {
        val activity = open("https://site.example.org/watch")
        // An answer that isn't JSON counts as miss number 1.
        activity.detect("not json")
        for (attempt in 1 until 30) {
            assertEquals(attempt, activity.detectionAttempts)
            // From attempt 11, a script reading the page's vid variable runs first, and an empty
            // string answer means it found none.
            if (attempt > 10) {
                idleFor(0)
                assertTrue(activity.web.lastEvaluatedJavascript.contains("typeof vid"))
                activity.web.lastEvaluatedJavascriptCallback.onReceiveValue("\"\"")
            }
            // Each retry waits 300 ms before running detection again.
            idleFor(300)
            assertTrue(activity.web.lastEvaluatedJavascript.contains("player_aaaa"))
            activity.web.lastEvaluatedJavascriptCallback.onReceiveValue(pageResult(""))
        }
        // After 30 misses, the page's own player is used and the overlay is hidden.
        assertTrue(activity.isWebViewPlaybackActive)
        assertEquals(View.GONE, activity.loadingOverlay.visibility)

        val vidPage = open("https://site.example.org/watch")
        // Starting at 10 makes the next miss attempt 11, so the vid script follows it.
        vidPage.detectionAttempts = 10
        vidPage.detect(pageResult(""))
        // An HLS address from vid loads the HLS player page, with its slashes kept escaped as in
        // the answer.
        vidPage.web.lastEvaluatedJavascriptCallback.onReceiveValue("\"https:\\/\\/ckp.wiselife.blog\\/v\\/index.m3u8\"")
        assertTrue(vidPage.web.lastLoadDataWithBaseURL.data.contains("hls.loadSource(\"https:\\/\\/ckp.wiselife.blog\\/v\\/index.m3u8\")"))
    }

    @Test
    fun consoleMessageWithAVideoIsSavedAndPlayedUnlessThePagePlays() {
        val activity = open("https://site.example.org/watch")
        val chrome = activity.web.webChromeClient
        val message = ConsoleMessage("Found generic video URL: https://video.example.org/a.mp4", "", 1, ConsoleMessage.MessageLevel.LOG)
        // true means the message was handled. Its video address is saved to episode e1 and played.
        assertTrue(chrome.onConsoleMessage(message))
        idleUntil { runBlocking { db.episodeDao().getById("e1")?.videoUrl } == "https://video.example.org/a.mp4" }
        assertTrue(activity.isWebViewPlaybackActive)

        val other = ConsoleMessage("https://video.example.org/b.mp4", "", 1, ConsoleMessage.MessageLevel.LOG)
        // Once playback is active, a further address is still handled but is not saved over the
        // first.
        assertTrue(chrome.onConsoleMessage(other))
        idleFor(0)
        assertEquals("https://video.example.org/a.mp4", runBlocking { db.episodeDao().getById("e1")?.videoUrl })
    }

    @Test
    fun saveAndPlayKeepsTheCdnPageLoadsHlsOrShowsThePagePlayer() {
        val cdnPage = open("https://site.example.org/watch")
        cdnPage.detect(pageResult("https://x.b-cdn.net/a.mp4"))
        // This CDN address keeps the original page and injects a script. The overlay stays up
        // until 5 s pass, while the address is saved.
        assertTrue(cdnPage.keepOriginalPage)
        assertTrue(cdnPage.web.lastEvaluatedJavascript.contains("_bodaponiInjected"))
        assertEquals(View.VISIBLE, cdnPage.loadingOverlay.visibility)
        idleUntil { runBlocking { db.episodeDao().getById("e1")?.videoUrl } == "https://x.b-cdn.net/a.mp4" }
        idleFor(5000)
        assertEquals(View.GONE, cdnPage.loadingOverlay.visibility)

        val hls = open("https://site.example.org/watch", savedPosition = 83_000)
        hls.detect(pageResult("https://cdn.example.org/live.m3u8"))
        assertTrue(hls.web.lastLoadDataWithBaseURL.data.contains("hls.loadSource(\"https:\\/\\/cdn.example.org\\/live.m3u8\")"))
        // savedPosition is in milliseconds and the player takes seconds, so 83_000 ms gives 83.0.
        assertTrue(hls.web.lastLoadDataWithBaseURL.data.contains("new Hls({ startPosition: 83.0 })"))

        val page = open("https://site.example.org/watch")
        page.detect(pageResult("https://cdn.example.org/movie.webm"))
        // Other addresses, here a .webm, play in the page at once with the overlay gone.
        assertTrue(page.isWebViewPlaybackActive)
        assertFalse(page.keepOriginalPage)
        assertEquals(View.GONE, page.loadingOverlay.visibility)
        idleFor(10_000)
        // After 10 s, a script reading the video's time in milliseconds runs.
        assertTrue(page.web.lastEvaluatedJavascript.contains("v.currentTime * 1000"))
    }

    @Test
    fun directHlsAddressLoadsThePlayerAndThenHlsJs() {
        val activity = open("https://cdn.example.org/live.m3u8", savedPosition = 83_000)
        // A direct .m3u8 url needs no detection. Without a savedPosition, startPosition is -1.
        assertTrue(activity.web.lastLoadDataWithBaseURL.data.contains("hls-video"))
        assertTrue(activity.web.lastLoadDataWithBaseURL.data.contains("new Hls({ startPosition: 83.0 })"))
        assertTrue(open("https://cdn.example.org/live.m3u8").web.lastLoadDataWithBaseURL.data.contains("new Hls({ startPosition: -1 })"))
        activity.web.webViewClient.onPageFinished(activity.webView, "about:blank")
        // When the blank player page finishes, hls.js is loaded by script, and its result goes to
        // a JsResultLogger.
        assertTrue(activity.web.lastEvaluatedJavascript.contains("cdn.jsdelivr.net/npm/hls.js@latest"))
        assertTrue(activity.web.lastEvaluatedJavascriptCallback is JsResultLogger)
    }

    @Test
    fun positionIsSavedForTheEpisodeOnlyWhenThereIsOne() {
        val activity = open("https://cdn.example.org/live.m3u8")
        // A playing video, then no video in the page (it is in an iframe) and one not loaded yet: these keep it.
        for (video in listOf("{ duration: 120, currentTime: 83.2 }", "null", "{ duration: NaN, currentTime: 0 }")) {
            // Every 10 s the position script runs, and Rhino answers it on a page holding each
            // video in turn. 83.2 s gives 83_200 ms, and the later cases write nothing new.
            idleFor(10_000)
            activity.web.lastEvaluatedJavascriptCallback.onReceiveValue(runOnPage(activity.web.lastEvaluatedJavascript, video))
            // The save runs in the activity's coroutine scope, so having no child jobs left means
            // the write has ended.
            idleUntil { activity.coroutineScope.coroutineContext[Job]!!.children.none() }
            assertEquals(83_200L, runBlocking { db.watchHistoryDao().getByEpisode("e1")?.position })
        }

        val anonymous = open("https://cdn.example.org/live.m3u8", episodeId = "")
        idleFor(10_000)
        // With an empty episodeId, no position script runs.
        assertNull(anonymous.web.lastEvaluatedJavascript)
    }

    @Test
    fun keysTogglePlaybackAndBackLeavesThePageHistoryFirst() {
        val activity = open("https://cdn.example.org/live.m3u8")
        // DPAD_CENTER is consumed and sends the page a pause script.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)))
        assertTrue(activity.web.lastEvaluatedJavascript.contains("video.pause()"))

        activity.web.setCanGoBack(true)
        // Back acts on the down and up pair. With page history it goes back once and the activity
        // stays open; without history the activity finishes.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(1, activity.web.goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.web.setCanGoBack(false)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bridgeHidesTheOverlayOnTheUiThread() {
        val activity = open("https://site.example.org/watch")
        val bridge = activity.web.getJavascriptInterface("Android") as AndroidBridge
        // The bridge is called from another thread. The overlay changes only once the main looper
        // runs, so the call is posted to the UI thread.
        Thread { bridge.hideLoadingOverlay() }.apply { start(); join() }
        assertEquals(View.VISIBLE, activity.loadingOverlay.visibility)
        idleFor(0)
        assertEquals(View.GONE, activity.loadingOverlay.visibility)
    }
}
