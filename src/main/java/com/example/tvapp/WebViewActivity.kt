/*
 * Hosts a full-screen WebView that plays a page's video or an HLS stream with a TV remote and
 * saves how far the viewer got. onCreate reads the intent extras, swaps the layout's WebView for
 * ScrollLockWebView, configures settings, bridge and clients, then either renders an inline hls.js
 * player for HLS URLs or loads the page URL. detectVideoUrl scans the loaded page for a video and
 * subtitle URL and passes the JSON result to VideoUrlCallback. saveAndPlay, given a URL, picks
 * between keeping the page with a fullscreen iframe overlay, building an HLS player page, or plain
 * in-page playback. Once isWebViewPlaybackActive is true, positionPoller and the pause and stop
 * callbacks read the video's current time through JavaScript and store it under episodeId, and
 * further URL detection is skipped.
 */
package com.example.tvapp

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import app.ralvavan.*
import hls.HlsDetector
import java.net.URLDecoder
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Plain Activity rather than AppCompat, so all key handling goes through the Activity's own
 * dispatchKeyEvent and onKeyDown overrides below.
 */
class WebViewActivity : Activity() {
    
    /**
     * Assigned in onCreate when the layout's WebView is replaced, so it must not be touched before
     * setContentView has run.
     */
    lateinit var webView: ScrollLockWebView
    /**
     * Looked up in onCreate from the layout, so it is only valid after that point.
     */
    lateinit var progressBar: ProgressBar
    /**
     * Shown or hidden around playback; onCreate makes it non-focusable and non-clickable so remote
     * keys reach the WebView behind it.
     */
    lateinit var loadingOverlay: View
    /**
     * Re-entry guard for saveAndPlay: the HLS and plain branches reset it to false, but the CDN
     * branch leaves it true, so later calls on that page return at once.
     */
    var isLoading = false
    /**
     * Read from the "fromFallback" extra and only logged by saveAndPlay.
     */
    var fromFallback = false
    var detectionAttempts = 0
    // Playback position (ms) to resume from, given by the "savedPosition" extra
    var startPosition = 0L
    
    // Track if we're in webview playback mode
    var isWebViewPlaybackActive = false
    
    // Coroutine scope for async operations
    val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    // Referer URL passed in the intent
    var refererUrl = ""
    /**
     * Key used by every save call; when empty, requestPlaybackPosition and the URL save in
     * saveAndPlay do nothing.
     */
    var episodeId = ""
    
    val maxAttempts = 30
    
    // URL of the video being played
    var pendingUrl = ""
    /**
     * Set together with pendingUrl when saveAndPlay keeps the already-loaded page instead of
     * loading the found URL.
     */
    var keepOriginalPage = false
    
    // WebView that ignores scrolling but stays focusable
    class ScrollLockWebView(context: Context) : WebView(context) {
        
        /**
         * Overridden as a no-op so neither page scripts nor focus changes can move the view;
         * scrollBy below does the same.
         */
        override fun scrollTo(x: Int, y: Int) {
            // Scrolling is disabled
        }
        
        override fun scrollBy(x: Int, y: Int) {
            // Scrolling is disabled
        }
        
        /**
         * Centre, Enter and the four arrows return false before the WebView's own handling, so the
         * WebView does not consume them and they remain available to other handlers.
         */
        override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
            Log.d("WebViewActivity", "WebView.onKeyDown: keyCode=$keyCode")
            // Handle OK/ENTER button for touch simulation
            if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER || 
                keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
                // Return false to let it be processed by parent or click events
                return false
            }
            // Arrow keys are not consumed by the WebView either
            if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP ||
                keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT ||
                keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
                return false
            }
            // Every other key, for example media or number keys, gets the normal WebView
            // behaviour.
            return super.onKeyDown(keyCode, event)
        }
        
        /**
         * Only adds logging; dispatch itself is unchanged.
         */
        override fun dispatchKeyEvent(event: android.view.KeyEvent?): Boolean {
            event?.let {
                Log.d("WebViewActivity", "WebView.dispatchKeyEvent: keyCode=${it.keyCode}, action=${it.action}")
            }
            return super.dispatchKeyEvent(event)
        }
    }

    /**
     * Main-looper handler, so positionPoller and everything it calls run on the UI thread, which
     * evaluateJavascript requires.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Self-rescheduling every 10000 ms; the chain ends on its own once playback is inactive or the
     * activity is finishing, and removeCallbacks in onPause, onStop and onDestroy drops any queued
     * run.
     */
    val positionPoller = object : Runnable {
        override fun run() {
            // Both checks are made before rescheduling, so a run that comes after finish() neither
            // queries the page nor posts again.
            if (isWebViewPlaybackActive && !isFinishing) {
                requestPlaybackPosition()
                handler.postDelayed(this, 10000)
            }
        }
    }
    
    companion object {
        /**
         * Static so it needs no activity instance; a null view is ignored through the safe call.
         */
        fun injectFullscreenScript(view: android.webkit.WebView?) {
            view?.evaluateJavascript(
                """(function() {
                if (window._bodaponiInjected) return 'already injected';
                window._bodaponiInjected = true;

                var style = document.createElement('style');
                style.textContent = '* { visibility: hidden !important; } iframe, iframe * { visibility: visible !important; } iframe { position: fixed !important; top: 0 !important; left: 0 !important; width: 100vw !important; height: 100vh !important; border: none !important; z-index: 99999 !important; margin: 0 !important; padding: 0 !important; }';
                document.head.appendChild(style);

                function activateIframes() {
                    var iframes = document.querySelectorAll('iframe');
                    iframes.forEach(function(iframe) {
                        iframe.setAttribute('allow', 'autoplay');
                        iframe.setAttribute('allowfullscreen', 'true');
                        iframe.setAttribute('allow', 'autoplay; fullscreen; encrypted-media; picture-in-picture');
                        var src = iframe.src || iframe.getAttribute('src') || '';
                        if (src && src.indexOf('autoplay') === -1) {
                            var sep = src.indexOf('?') === -1 ? '?' : '&';
                            iframe.src = src + sep + 'autoplay=1&muted=0';
                        }
                        if (src) {
                            Android.onIframeSrcFound(src);
                        }
                    });
                    if (iframes.length > 0) {
                        Android.hideLoadingOverlay();
                    }
                }

                activateIframes();
                setTimeout(activateIframes, 1000);
                setTimeout(activateIframes, 3000);
                setInterval(activateIframes, 5000);

                return 'bodaponi fullscreen injected';
            })();""".trimIndent()
            ) { }
        }

        /**
         * Shared callback for the play/pause script in dispatchKeyEvent; it only logs the returned
         * status string, such as "main-paused" or "no-video".
         */
        private val toggleResultLogger: (Any?) -> Unit = { Log.d("WebViewActivity", "JavaScript toggle result: $it") }
    }
    
    /**
     * Builds a double-quoted JavaScript string literal for embedding a URL inside an inline script
     * block.
     */
    private fun toJsStringLiteral(value: String): String {
        return JSONObject.quote(value)
            .replace("<", "\\u003c")
            .replace(">", "\\u003e")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
    }
    
    /**
     * Entry point for starting playback of a resolved URL; the three branches differ in whether
     * the current page is kept, replaced by an HLS player, or simply revealed.
     */
    fun saveAndPlay(rawUrl: String) {
        // Set before any work, so a second call that comes while the first is still running is
        // dropped.
        if (isLoading) return
        isLoading = true  // Set loading flag to prevent double-play
        
        // Decode the URL only if it's encoded as a whole (its "://" is escaped)
        val url = if (rawUrl.contains("://")) rawUrl else try {
            URLDecoder.decode(rawUrl, "UTF-8")
        } catch (e: Exception) {
            rawUrl
        }
        
        Log.d("WebViewActivity", "saveAndPlay: $url (fromFallback=$fromFallback)")
        
        // For Bodaponi, keep the original page and its WebView fullscreen injection
        // The WebView is already loaded with the embed page and JS is injected
        if (url.contains("b-cdn.net", ignoreCase = true) && url.contains(".mp4", ignoreCase = true)) {
            // The CDN .mp4 branch: the match is case-insensitive on both the host part and the
            // extension, and the branch never calls loadUrl.
            Log.d("WebViewActivity", "Bodaponi URL detected, keeping original page: $url")
            
            // Set flags for playback active and keep original page
            isWebViewPlaybackActive = true
            keepOriginalPage = true
            
            // Store the URL but DON'T load it - the WebView already has the page and JS is injected
            pendingUrl = url
            
            // Show a black loading overlay
            loadingOverlay.visibility = View.VISIBLE
            // Opaque black hides the page while TapAndHideRunnable, posted below with codes 0 and
            // 1 at 3000 ms and 5000 ms, acts on the page.
            loadingOverlay.setBackgroundColor(android.graphics.Color.BLACK)
            
            // Show webView immediately so it's visible
            webView.visibility = View.VISIBLE
            
            // Re-inject and ensure fullscreen styles are applied
            injectFullscreenScript(webView)
            
            // After 3 seconds, trigger a tap on the webview to start playback
            Handler(Looper.getMainLooper()).postDelayed(TapAndHideRunnable(this, 0), 3000)
            
            // Hide loading overlay after 5 seconds
            Handler(Looper.getMainLooper()).postDelayed(TapAndHideRunnable(this, 1), 5000)
            
            // Save URL to database for later retrieval
            if (episodeId.isNotEmpty()) {
                // IO dispatcher keeps the database write off the main thread; an exception from
                // saveEpisodeUrl is swallowed, so a failed save does not stop playback.
                coroutineScope.launch(Dispatchers.IO) {
                    try {
                        (application as TvApplication).movieRepository.saveEpisodeUrl(episodeId, url)
                    } catch (e: Exception) {
                        // Ignore save errors
                    }
                }
            }
            
            // Start position polling
            startPolling()
            
            // Returns before the later branches, so isLoading stays true here and the HLS check
            // below is never reached for this URL.
            return
        }
        
        // Check if the URL is an HLS manifest - if so, play it directly in a WebView with HLS.js
        if (HlsDetector.isHls(url)) {
            // HLS branch: the current page is replaced by a minimal player page built around the
            // URL.
            Log.d("WebViewActivity", "HLS -> WebView playback: $url")
            
            isWebViewPlaybackActive = true
            // Cleared here, unlike the CDN branch, so a later saveAndPlay call is accepted again.
            isLoading = false
            loadingOverlay.visibility = View.GONE
            webView.visibility = View.VISIBLE
            
            // Quoted and escaped so the URL can go straight into hls.loadSource inside the script
            // below.
            val jsUrl = toJsStringLiteral(url)
            // hls.js takes startPosition in seconds, so the saved milliseconds are divided by
            // 1000.0: 90500 becomes 90.5, while 0 or a negative value gives -1, the hls.js default
            // start. Playback is started on MANIFEST_PARSED, once the stream list is known.
            val playerHtml = """
<!DOCTYPE html>
<html>
<head>
<meta name="viewport" content="width=device-width, initial-scale=1.0">
<style>
body { margin: 0; padding: 0; background-color: #000; }
video { width: 100%; height: 100%; object-fit: contain; background-color: #000; }
</style>
<script src="https://cdn.jsdelivr.net/npm/hls.js@latest"></script>
</head>
<body>
<video id="video" autoplay playsinline>
<script>
var video = document.getElementById('video');
var hls = new Hls({ startPosition: ${if (startPosition > 0) startPosition / 1000.0 else -1} });
hls.loadSource($jsUrl);
hls.attachMedia(video);
hls.on(Hls.Events.MANIFEST_PARSED, function() { video.play(); });
</script>
</body>
</html>""".trimIndent()
            
            // Null base URL and history URL: the page is loaded from the string itself rather than
            // from any address.
            webView.loadDataWithBaseURL(null, playerHtml, "text/html", "UTF-8", null)
            startPolling()
            return
        }
        
        // Initialize callback-based position tracking
        isWebViewPlaybackActive = true
        
        // Plain branch: the page already loaded in the WebView is expected to play the video
        // itself, so this only reveals it and starts saving the position.
        isLoading = false
        
        // Show the webView
        loadingOverlay.visibility = View.GONE
        webView.visibility = View.VISIBLE
        
        // Start position polling
        startPolling()
    }
    
    /**
     * Reads the current playback position from the page's video element and saves it
     */
    fun requestPlaybackPosition() {
        // Without an episode id there is nowhere to store the position, so the page is not queried
        // at all.
        if (episodeId.isEmpty()) return
        
        // The script returns the position in whole milliseconds as a string, or '' when there is
        // no video or its duration is not yet known (NaN fails the > 0 test).
        webView.evaluateJavascript(
            """
            (function() {
                var v = document.querySelector('video');
                if (v && v.duration > 0) return Math.floor(v.currentTime * 1000).toString();
                return '';
            })();
            """.trimIndent()
        ) { result ->
            val position = result?.replace("\"", "")?.toLongOrNull() ?: return@evaluateJavascript
            // evaluateJavascript hands back a JSON-encoded value such as "\"12345\"", so the
            // quotes are stripped before parsing. An empty result, null or non-numeric text ends
            // the callback without saving.
            coroutineScope.launch {
                try {
                    // Runs on the scope's main dispatcher; any failure while saving is caught and
                    // dropped.
                    val app = application as TvApplication
                    val repository = app.movieRepository
                    
                    // Save position for this episode
                    repository.updatePlaybackPosition(episodeId, position)
                } catch (e: Exception) {
                    // Ignore save errors
                }
            }
        }
    }
    
    /**
     * Skipped once playback is active, so pages that start playing right away, and pages already
     * handled by saveAndPlay, are not scanned again.
     */
    fun detectVideoUrl(view: WebView?) {
        if (isWebViewPlaybackActive) return
        // Searches the whole HTML in a fixed order (player_aaaa JSON by regex, then by brace
        // counting, video tags, CDN and .m3u8 patterns, generic .mp4 or .m3u8, common CDN hosts,
        // then the vid variable) and returns at the first video hit. The result is always a JSON
        // string {video, subtitle}, either of which may be empty. In the brace-counting fallback,
        // "{a:{b:1}}" counts 1, 2, 1, 0 and the substring ends just after the final brace.
        view?.evaluateJavascript("""
            (function() {
                var found = '';
                var subtitleFound = '';
                var html = document.documentElement.innerHTML;
                
                // Method 1: Look for player_aaaa JSON - improved regex
                var playerMatch = html.match(/var\s+player_aaaa\s*=\s*(\{[\s\S]*?\})\s*;?\s*<\/script>/);
                if (playerMatch && playerMatch[1]) {
                    try {
                        var playerData = JSON.parse(playerMatch[1]);
                        if (playerData.url) {
                            if (playerData.url.indexOf('.srt') !== -1) {
                                subtitleFound = playerData.url;
                                console.log('Found subtitle URL in player_aaaa: ' + subtitleFound);
                            } else {
                                found = playerData.url;
                                console.log('Found player_aaaa URL: ' + found);
                            }
                        }
                        if (!subtitleFound && (playerData.subtitle || playerData.srt || playerData.captions)) {
                            subtitleFound = playerData.subtitle || playerData.srt || playerData.captions;
                            console.log('Found subtitle from player field: ' + subtitleFound);
                        }
                        if (found || subtitleFound) {
                            return JSON.stringify({video: found, subtitle: subtitleFound});
                        }
                    } catch(e) {
                        console.log('player_aaaa parse error: ' + e);
                    }
                }

                // Method 1b: Alternative player_aaaa search (string-based)
                if (!found) {
                    var startIdx = html.indexOf('var player_aaaa=');
                    if (startIdx === -1) {
                        startIdx = html.indexOf('player_aaaa=');
                    }
                    if (startIdx !== -1) {
                        var jsonStart = html.indexOf('{', startIdx);
                        if (jsonStart !== -1) {
                            var braceCount = 1;
                            var jsonEnd = jsonStart + 1;
                            while (braceCount > 0 && jsonEnd < html.length) {
                                if (html[jsonEnd] === '{') braceCount++;
                                else if (html[jsonEnd] === '}') braceCount--;
                                jsonEnd++;
                            }
                            if (braceCount === 0) {
                                var jsonStr = html.substring(jsonStart, jsonEnd);
                                try {
                                    var playerData = JSON.parse(jsonStr);
                                    if (playerData.url) {
                                        if (playerData.url.indexOf('.srt') !== -1) {
                                            subtitleFound = playerData.url;
                                            console.log('Found subtitle URL in player_aaaa (alt): ' + subtitleFound);
                                        } else {
                                            found = playerData.url;
                                            console.log('Found player_aaaa URL (alt): ' + found);
                                        }
                                    }
                                    if (!subtitleFound && (playerData.subtitle || playerData.srt || playerData.captions)) {
                                        subtitleFound = playerData.subtitle || playerData.srt || playerData.captions;
                                        console.log('Found subtitle from player field (alt): ' + subtitleFound);
                                    }
                                    if (found || subtitleFound) {
                                        return JSON.stringify({video: found, subtitle: subtitleFound});
                                    }
                                } catch(e) {
                                    console.log('player_aaaa parse error (alt): ' + e);
                                }
                            }
                        }
                    }
                }
                
                // Method 2: Look for video tags
                var videos = document.querySelectorAll('video');
                for (var i = 0; i < videos.length; i++) {
                    var v = videos[i];
                    var src = v.src || v.currentSrc || '';
                    if (src.indexOf('bodaponi') !== -1 || src.indexOf('.mp4') !== -1 || src.indexOf('.m3u8') !== -1 || src.indexOf('wiselife') !== -1) {
                        found = src;
                        console.log('Found video tag URL: ' + found);
                        return JSON.stringify({video: found, subtitle: subtitleFound});
                    }
                }
                
                // Method 3: Regex search for bodaponi CDN or b-cdn.net
                if (!found) {
                    var match = html.match(/https?%3a%2f%2f[^\s"']*(?:bodaponi|b-cdn\.net)[^\s"'>]*/);
                    if (match) {
                        found = decodeURIComponent(match[0]);
                        console.log('Found CDN URL (encoded): ' + found);
                        return JSON.stringify({video: found, subtitle: subtitleFound});
                    }
                }
                if (!found) {
                    var match2 = html.match(/https?:\/\/[^\s"']*(?:bodaponi|b-cdn\.net)[^\s"'>]*\.(?:mp4|m3u8)/i);
                    if (match2) {
                        found = match2[0];
                        console.log('Found CDN URL: ' + found);
                        return JSON.stringify({video: found, subtitle: subtitleFound});
                    }
                }
                
                // Method 3b: Search for any b-cdn.net URL (without extension)
                if (!found) {
                    var match2b = html.match(/https?:\/\/[^\s"']*b-cdn\.net[^\s"'>]*/i);
                    if (match2b) {
                        found = match2b[0];
                        console.log('Found b-cdn.net URL: ' + found);
                        return JSON.stringify({video: found, subtitle: subtitleFound});
                    }
                }
                
                // Method 3c: Search for wiselife.blog HLS URLs (encoded and plain)
                if (!found) {
                    var wiselifeMatch = html.match(/https?%3a%2f%2f[^\s"']*wiselife\.blog[^\s"'>]*\.m3u8/i);
                    if (wiselifeMatch) {
                        found = decodeURIComponent(wiselifeMatch[0]);
                        console.log('Found wiselife HLS URL (encoded): ' + found);
                        return JSON.stringify({video: found, subtitle: subtitleFound});
                    }
                }
                if (!found) {
                    var wiselifeMatch2 = html.match(/https?:\/\/[^\s"']*wiselife\.blog[^\s"'>]*\.m3u8/i);
                    if (wiselifeMatch2) {
                        found = wiselifeMatch2[0];
                        console.log('Found wiselife HLS URL: ' + found);
                        return JSON.stringify({video: found, subtitle: subtitleFound});
                    }
                }
                
                // Method 4: Generic video URLs (mp4, m3u8)
                if (!found) {
                    var match3 = html.match(/https?:\/\/[^\s"']*\.(?:mp4|m3u8)[^\s"'>]*/i);
                    if (match3) {
                        found = match3[0];
                        console.log('Found generic video URL: ' + found);
                        return JSON.stringify({video: found, subtitle: subtitleFound});
                    }
                }
                
                // Method 4b: Search for common CDN patterns
                if (!found) {
                    var cdnPatterns = [
                        /https?:\/\/[^\s"']*\.cdn[^\s"'>]*\.(?:mp4|m3u8)/i,
                        /https?:\/\/[^\s"']*cdn\.[^\s"'>]*\.(?:mp4|m3u8)/i,
                        /https?:\/\/[^\s"']*\.cloudfront\.net[^\s"'>]*\.(?:mp4|m3u8)/i,
                        /https?:\/\/[^\s"']*\.akamaized\.net[^\s"'>]*\.(?:mp4|m3u8)/i
                    ];
                    for (var p = 0; p < cdnPatterns.length; p++) {
                        var cdnMatch = html.match(cdnPatterns[p]);
                        if (cdnMatch) {
                            found = cdnMatch[0];
                            console.log('Found CDN pattern URL: ' + found);
                            return JSON.stringify({video: found, subtitle: subtitleFound});
                        }
                    }
                }
                
                // Method 5: Look for SRT subtitles anywhere in the page
                if (!subtitleFound) {
                    var srtMatch = html.match(/https?:\/\/[^\s"']*\.srt[^\s"'>]*/);
                    if (srtMatch) {
                        subtitleFound = srtMatch[0];
                        console.log('Found SRT URL: ' + subtitleFound);
                    }
                }
                
                // Method 6: Read vid variable (wiselife.blog proxy pages compute HLS URL via JS)
                if (!found && typeof vid !== 'undefined' && vid && vid.length > 10) {
                    found = vid;
                    console.log('Found vid variable (wiselife HLS): ' + found);
                }
                
                return JSON.stringify({video: found, subtitle: subtitleFound});
            })();
        """.trimIndent(),
        VideoUrlCallback(this, view))
    }
    
    /**
     * Runs before the key reaches any view, so centre and Enter are handled here even while the
     * WebView holds focus.
     */
    override fun dispatchKeyEvent(event: android.view.KeyEvent?): Boolean {
        // A null event has no key code and is passed on unchanged.
        val keyCode = event?.keyCode ?: return super.dispatchKeyEvent(event)
        val action = event.action
        
        Log.d("WebViewActivity", "dispatchKeyEvent: keyCode=$keyCode, action=$action, isWebViewPlaybackActive=$isWebViewPlaybackActive")
        
        // Handle play/pause when the WebView is showing a video
        if ((keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
             keyCode == android.view.KeyEvent.KEYCODE_ENTER) &&
            action == android.view.KeyEvent.ACTION_DOWN) {
            
            // With no active playback and a hidden WebView there is nothing to toggle, so normal
            // dispatch handles the key.
            if (!isWebViewPlaybackActive && webView.visibility != View.VISIBLE) {
                return super.dispatchKeyEvent(event)
            }
            
            // Focus is pulled back to the WebView on each press, so the next key goes to the page
            // again.
            runOnUiThread {
                webView.requestFocus()
            }
            
            // Tries in order: the top-level video, a video inside each iframe whose document is
            // readable (cross-origin frames give a null document or throw and are skipped), an
            // artplayer-style video, then a click on the focused element. Only a video whose
            // duration is above 0 is toggled.
            webView.evaluateJavascript(
                """(function() {
                var video = document.querySelector('video');
                if (video && video.duration > 0) {
                    if (video.paused) {
                        video.play();
                        return 'main-played';
                    } else {
                        video.pause();
                        return 'main-paused';
                    }
                }

                var iframes = document.querySelectorAll('iframe');
                for (var i = 0; i < iframes.length; i++) {
                    try {
                        var iframeDoc = iframes[i].contentDocument;
                        if (iframeDoc) {
                            var iframeVideo = iframeDoc.querySelector('video');
                            if (iframeVideo && iframeVideo.duration > 0) {
                                if (iframeVideo.paused) {
                                    iframeVideo.play();
                                    return 'iframe-played';
                                } else {
                                    iframeVideo.pause();
                                    return 'iframe-paused';
                                }
                            }
                        }
                    } catch(e) { }
                }

                var artVideo = document.querySelector('.art-video, .artplayer video, [class*="artplayer"] video');
                if (artVideo && artVideo.duration > 0) {
                    if (artVideo.paused) {
                        artVideo.play();
                        return 'artplayer-played';
                    } else {
                        artVideo.pause();
                        return 'artplayer-paused';
                    }
                }

                var focused = document.activeElement;
                if (focused && focused !== document.body && focused.click) {
                    focused.click();
                    return 'clicked';
                }

                return 'no-video';
            })();""",
                toggleResultLogger
            )
            // Only the ACTION_DOWN press is consumed here; the matching ACTION_UP falls through to
            // the default dispatch below.
            return true
        }
        
        return super.dispatchKeyEvent(event)
    }
    
    // Poll the playback position every 10 seconds
    fun startPolling() {
        // The first read comes 10 s after the call; positionPoller then keeps the 10 s cycle
        // going.
        handler.postDelayed(positionPoller, 10000)
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Enable fullscreen mode
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        
        // The layout must contain web_view, progress_bar and loading_overlay, since all three are
        // looked up right after.
        setContentView(R.layout.activity_webview)
        
        // Replace the WebView with our custom ScrollLockWebView at the same position in XML
        val xmlWebView = findViewById<WebView>(R.id.web_view)
        // The replacement takes the same parent, child index, layout params and id as the XML
        // WebView, so its place in the layout and any layout rules that refer to web_view still
        // apply.
        val parent = xmlWebView.parent as android.view.ViewGroup
        val index = parent.indexOfChild(xmlWebView)
        val layoutParams = xmlWebView.layoutParams
        parent.removeView(xmlWebView)
        
        // Create our custom WebView
        webView = ScrollLockWebView(this)
        webView.id = R.id.web_view
        webView.layoutParams = layoutParams
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        parent.addView(webView, index)
        // Keys that reach the WebView are also sent through ActivityKeyListener, which is given
        // this activity.
        webView.setOnKeyListener(ActivityKeyListener(this))
        webView.requestFocus()
        progressBar = findViewById(R.id.progress_bar)
        loadingOverlay = findViewById(R.id.loading_overlay)
        // The overlay can cover the WebView, so it is kept from taking focus or touches meant for
        // the page.
        loadingOverlay.isFocusable = false
        loadingOverlay.isFocusableInTouchMode = false
        loadingOverlay.isClickable = false
        
        // A null URL gives a refererUrl of "" below and then ends the activity through the empty
        // check.
        val url = intent.getStringExtra("url")
        episodeId = intent.getStringExtra("episodeId") ?: ""
        // Milliseconds; 0 means start from the beginning.
        startPosition = intent.getLongExtra("savedPosition", 0L)
        fromFallback = intent.getBooleanExtra("fromFallback", false)
        // Get referer from intent, fallback to the URL itself if not provided
        refererUrl = intent.getStringExtra("refererUrl") ?: url ?: ""
        
        // Both null and "" end the activity before any WebView setup.
        if (url.isNullOrEmpty()) {
            finish()
            return
        }
        
        // Configure WebView settings
        val isHls = HlsDetector.isHls(url)
        
        // JavaScript and DOM storage are needed by the injected scripts and the player pages, and
        // mediaPlaybackRequiresUserGesture = false lets script calls to play() start sound without
        // a tap.
        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
        settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // A desktop Chrome user-agent string, so the sites see a desktop browser rather than an
        // Android WebView.
        settings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        
        // Set up JavaScript bridge
        webView.addJavascriptInterface(AndroidBridge(this), "Android")

        // Set up chrome client
        webView.setWebChromeClient(VideoChromeClient(this))
        
        // Set up client
        webView.setWebViewClient(VideoWebViewClient(this))
        
        // For HLS, play the stream with hls.js in the WebView
        if (isHls) {
            // The player page below has no hls.js script tag; it polls every 100 ms until a global
            // Hls exists and only then builds the player. Fatal network errors retry with
            // startLoad, fatal media errors use recoverMediaError, and any other fatal error
            // destroys the player. When Hls.isSupported() is false, the URL is set straight on the
            // video element instead.
            val jsUrl = toJsStringLiteral(url)
            val html = """
                <!DOCTYPE html>
                <html>
                <head>
                    <meta name="viewport" content="width=device-width, initial-scale=1.0">
                    <style>
                        body { margin: 0; padding: 0; background-color: #000; }
                        video { width: 100%; height: 100%; object-fit: contain; background-color: #000; }
                    </style>
                </head>
                <body>
                    <video id="hls-video" playsinline webkit-playsinline></video>
                    <script>
                        // Wait for HLS.js to be loaded by WebViewActivity
                        if (typeof Hls === 'undefined') {
                            console.log('Waiting for HLS.js...');
                            const waitForHls = setInterval(() => {
                                if (typeof Hls !== 'undefined') {
                                    clearInterval(waitForHls);
                                    initHlsVideo();
                                }
                            }, 100);
                        } else {
                            initHlsVideo();
                        }
                        
                        function initHlsVideo() {
                            const video = document.getElementById('hls-video');
                            if (video && Hls.isSupported()) {
                                const hls = new Hls({ startPosition: ${if (startPosition > 0) startPosition / 1000.0 else -1} });
                                hls.loadSource($jsUrl);
                                hls.attachMedia(video);
                                hls.on(Hls.Events.MANIFEST_PARSED, () => {
                                    video.play().catch(e => console.log('Playback failed:', e));
                                    console.log('HLS playback started');
                                });
                                hls.on(Hls.Events.ERROR, (event, data) => {
                                    console.log('HLS error:', event.type, data);
                                    if (data.fatal) {
                                        switch(data.type) {
                                            case Hls.ErrorTypes.NETWORK_ERROR:
                                                console.log('Fatal network error, attempting recovery');
                                                hls.startLoad();
                                                break;
                                            case Hls.ErrorTypes.MEDIA_ERROR:
                                                console.log('Fatal media error, attempting recovery');
                                                hls.recoverMediaError();
                                                break;
                                            default:
                                                hls.destroy();
                                                break;
                                        }
                                    }
                                });
                            } else {
                                console.error('HLS not supported or video element not found');
                                // Fallback: try to set src directly (may work on some browsers)
                                const video = document.getElementById('hls-video');
                                if (video) {
                                    video.src = $jsUrl;
                                }
                            }
                        }
                    </script>
                </body>
                </html>
            """.trimIndent()
            
            // Marked active after loading, which also makes detectVideoUrl skip this generated
            // page.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            isWebViewPlaybackActive = true
            loadingOverlay.visibility = View.GONE
            webView.visibility = View.VISIBLE
            Log.d("WebViewActivity", "Loading direct HLS URL in WebView with hls.js: $url")
            startPolling()
            // HLS input never reaches loadUrl below.
            return
        }
        
        // For wiselife URLs, playback starts in the WebView right away
        if (url.contains("wiselife.blog") || url.contains("ckp.wiselife")) {
            // Marked active before the page loads, so detectVideoUrl returns at once for these
            // pages and the page's own player is left to play.
            isWebViewPlaybackActive = true
            loadingOverlay.visibility = View.GONE
            webView.visibility = View.VISIBLE
            
            // Start position polling
            startPolling()
        }
        
        // Also runs for the branch above, which only changes flags and visibility before the load.
        webView.loadUrl(url)
    }

    /**
     * Stops the poller and cancels pending saves before the WebView is destroyed, so no queued
     * runnable or callback uses a destroyed view.
     */
    override fun onDestroy() {
        handler.removeCallbacks(positionPoller)
        coroutineScope.cancel()
        webView.destroy()
        super.onDestroy()
    }
    
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        return when (keyCode) {
            // Back first walks the WebView's history, for example from an embed page back to the
            // page that opened it, and only closes the activity when there is nothing to go back
            // to.
            android.view.KeyEvent.KEYCODE_BACK -> {
                if (webView.canGoBack()) {
                    webView.goBack()
                    true
                } else {
                    super.onKeyDown(keyCode, event)
                }
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses the WebView's timers and media alongside the activity.
        webView.onPause()
        
        // On pause, request current playback position and save it
        if (isWebViewPlaybackActive) {
            // A final position read is requested, then polling stops. The JavaScript answer
            // arrives later through the callback, which still saves it.
            requestPlaybackPosition()
            handler.removeCallbacks(positionPoller)
        }
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // Resume position polling
        if (isWebViewPlaybackActive) {
            // Polling is re-armed only for active playback; onPause has already removed the queued
            // runnable.
            startPolling()
        }
    }

    override fun onStop() {
        super.onStop()
        
        // Request final playback position and save it
        if (isWebViewPlaybackActive) {
            // Repeats the onPause save and stop, so a final position is requested even when the
            // activity goes straight to the background.
            requestPlaybackPosition()
            handler.removeCallbacks(positionPoller)
        }
    }
    
}
