/*
 * Plays server-synthesized speech for a list of paragraphs, one paragraph at a time. prepare()
 * stores the text, builds a fresh ExoPlayer and starts a coroutine loop. For each speakable
 * paragraph, the loop POSTs the text to the server's prepare endpoint, starts a prefetch of the
 * next paragraph, and then streams the audio from a tokenized URL. playStreamUrl polls the player
 * until it detects the end, a stall or a timeout. pause, resume and seekTo steer the loop through
 * the shared manuallyPaused flag and the job fields, and progress is published through the state
 * flow. jobId must be set before prepare(), and nothing can be restarted after release().
 */
package com.NortaRel.ai.data.repository

import android.content.Context
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.NortaRel.ai.data.model.TtsProvider
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * initialIndex only seeds currentIndex in the initial state. accessToken is sent as a Bearer
 * header on prepare calls and as a query parameter on stream URLs.
 */
class AudioPlayer(
    private val context: Context,
    private val accessToken: String,
    var ttsProvider: TtsProvider = TtsProvider.ELEVEN_LABS,
    initialIndex: Int = 0
) {
    internal val TAG = "AudioPlayer"
    /**
     * This many failed prepares in a row stop the loop and set stoppedOnProviderError. The counter
     * resets on any successful prepare, on seekTo and on resetProviderErrors.
     */
    internal val MAX_CONSECUTIVE_FAILURES = 3

    /**
     * With a SupervisorJob, a failing child such as a prefetch does not cancel sibling jobs.
     * release() cancels this scope permanently, after which launches here do nothing.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var exoPlayer: ExoPlayer? = null
    private var playJob: Job? = null
    /**
     * Holds only the latest prefetch started by the playback loop. Prefetches launched through
     * prefetchPage are not tracked here.
     */
    internal var prefetchJob: Job? = null
    internal var consecutiveFailures = 0

    // Set by pause(); read by the playback loop to idle without tearing down the stream.
    @Volatile internal var manuallyPaused = false

    /**
     * Replaced on each prepare(). Indices into this list are the indices used in URLs, in
     * isSkippable and in state.currentIndex.
     */
    internal var paragraphs = emptyList<String>()
    /**
     * When this returns null, cleanText falls back to the raw paragraph text.
     */
    private var getNormalizedText: (Int) -> String? = { null }
    /** Suspending text accessor; defaults to the synchronous [getNormalizedText]. */
    internal var awaitNormalizedText: suspend (Int) -> String? = { idx -> getNormalizedText(idx) }
    var currentVoiceId = "21m00Tcm4TlvDq8ikWAM" // ElevenLabs voice id
    // Voice / language settings
    var voiceName: String = ""
    var readingLanguageCode: String = "ru"
    // Current audiobook jobId for streaming
    var jobId: String = ""

    /** Whether a paragraph may be synthesized ahead of time (default: always). */
    var isReadyToSynth: (Int) -> Boolean = { true }

    /**
     * Every update copies the current value, so fields not named in a copy keep their last value.
     */
    internal val _state = MutableStateFlow(
        PlaybackState(currentIndex = initialIndex)
    )
    val state: StateFlow<PlaybackState> = _state

    // Paragraph indices synthesized (not served from cache) during this session.
    private val generatedThisSession = Collections.synchronizedSet(mutableSetOf<Int>())

    // ── HTTP client — generous timeouts for synthesis generation. Streaming playback
    // itself doesn't go through this client (ExoPlayer loads the stream URL), so the long
    // read timeout only bounds the prepare/prefetch generate calls.
    private val httpClient = okhttp3.OkHttpClient.Builder()
        .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(180, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    // ── Stream URL builder ───────────────────────────────────────────────────

    private fun streamUrl(paragraphIndex: Int): String {
        // The token is URL-encoded because it travels in the query string. jobId and the index go
        // into the path unencoded.
        val encodedToken = java.net.URLEncoder.encode(accessToken, "UTF-8")
        return "${AiServerRepository.BASE_URL}/api/stream/$jobId/$paragraphIndex?token=$encodedToken"
    }

    private fun prepareUrl(paragraphIndex: Int): String =
        "${AiServerRepository.BASE_URL}/api/stream/$jobId/$paragraphIndex/prepare"

    private fun prefetchUrl(paragraphIndex: Int): String =
        "${AiServerRepository.BASE_URL}/api/stream/$jobId/$paragraphIndex/prefetch"

    // ── Text helpers ─────────────────────────────────────────────────────────

    internal fun isSkippable(idx: Int): Boolean {
        // An index outside the list counts as skippable, so prefetch guards reject it.
        val p = paragraphs.getOrNull(idx) ?: return true
        return p.startsWith("\u0000IMG:") || p.isBlank()
    }

    internal fun cleanText(idx: Int): String {
        val raw = getNormalizedText(idx) ?: paragraphs.getOrNull(idx) ?: ""
        return if (raw.startsWith("\u0001TITLE:")) raw.removePrefix("\u0001TITLE:").removeSuffix("\u0001") else raw
    }

    // ── ExoPlayer builder ────────────────────────────────────────────────────

    private fun buildExoPlayer(): ExoPlayer {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()
        // The second argument, true, makes the player handle audio focus itself.
        return ExoPlayer.Builder(context).build().also { player ->
            player.setAudioAttributes(audioAttributes, true)
        }
    }

    // ── Public API ───────────────────────────────────────────────────────────

    fun prepare(
        paragraphs: List<String>,
        getNormalizedText: (Int) -> String?,
        startIndex: Int = 0,
        awaitNormalizedText: (suspend (Int) -> String?)? = null
    ) {
        // With no jobId, only an error is published. Any loop that is already running is left
        // untouched, because the return comes before the cancels.
        if (jobId.isEmpty()) {
            Log.e(TAG, "prepare() called without jobId!")
            _state.value = _state.value.copy(error = "Не установлен jobId. Откройте книгу заново.")
            return
        }

        // The old loop and prefetch are cancelled before the paragraph list, text accessors and
        // player are swapped, so they stop working on the old book.
        playJob?.cancel()
        prefetchJob?.cancel()
        manuallyPaused = false
        generatedThisSession.clear()
        this.paragraphs = paragraphs
        this.getNormalizedText = getNormalizedText
        this.awaitNormalizedText = awaitNormalizedText ?: { idx -> getNormalizedText(idx) }

        exoPlayer?.release()
        exoPlayer = buildExoPlayer()

        // Skip past non-speakable paragraphs at start
        var actualStart = startIndex
        // For example, if startIndex is 2 and paragraphs 2 and 3 are image markers or blank,
        // actualStart becomes 4. If everything to the end is skippable, actualStart equals the
        // list size and the loop ends at once with isPlaying false.
        while (actualStart < paragraphs.size && isSkippable(actualStart)) actualStart++

        _state.value = _state.value.copy(
            isPlaying = false,
            currentIndex = actualStart,
            isLoading = true,
            error = null,
            stoppedOnProviderError = false
        )
        startPlayingFrom(actualStart)
    }

    private fun startPlayingFrom(fromIdx: Int) {
        playJob?.cancel()
        // Each iteration updates currentIndex, waits for the text, prepares it on the server,
        // prefetches the next paragraph, and then blocks in playStreamUrl until that paragraph
        // finishes.
        playJob = scope.launch {
            var idx = fromIdx
            while (isActive && idx < paragraphs.size) {
                if (isSkippable(idx)) { idx++; continue }
                _state.value = _state.value.copy(currentIndex = idx)

                // Wait until the normalized text for this paragraph is available
                awaitNormalizedText(idx)
                val text = cleanText(idx)
                if (text.isBlank()) { idx++; continue }

                val prepared = prepareParagraph(idx, text)
                if (!prepared.success) {
                    // For example, if three prepares fail in a row, the first two failures skip
                    // ahead and the third stops the loop. currentIndex is left at the paragraph
                    // that failed.
                    consecutiveFailures++
                    if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
                        _state.value = _state.value.copy(
                            isPlaying = false,
                            isLoading = false,
                            stoppedOnProviderError = true
                        )
                        return@launch
                    }
                    idx++
                    continue
                }
                consecutiveFailures = 0

                // Synthesize the next paragraph while this one plays
                val next = idx + 1
                // Only the immediate next paragraph is prefetched. The previous prefetch job is
                // cancelled first, so at most one tracked prefetch exists.
                prefetchJob?.cancel()
                prefetchJob = scope.launch(Dispatchers.IO) {
                    if (next < paragraphs.size && !isSkippable(next) && isReadyToSynth(next)) prefetchParagraph(next)
                }

                // If a pause arrived while the paragraph was being prepared, isPlaying stays false
                // even though the stream is set up.
                _state.value = _state.value.copy(isPlaying = !manuallyPaused, isLoading = false)
                // A false result means the coroutine was cancelled or there is no player. The loop
                // then exits without the final state update below.
                if (!playStreamUrl(idx)) return@launch
                idx++
            }
            // Reached only when the end of the list is hit or the loop stops being active.
            _state.value = _state.value.copy(isPlaying = false, isLoading = false)
        }
    }

    // ── Prepare step: POST to server to generate/cache TTS audio ────────────

    internal data class PrepareResult(
        val success: Boolean,
        val fromCache: Boolean = false
    )

    internal suspend fun prepareParagraph(idx: Int, text: String): PrepareResult =
        withContext(Dispatchers.IO) {
            try {
                // LOCAL_DEVICE yields null, so error() throws. The exception is caught below and
                // counted as a failed prepare.
                val provider = ttsProvider.serverProviderId()
                    ?: error("LOCAL_DEVICE is not a server TTS provider")
                val body = JSONObject().apply {
                    put("text", text)
                    put("voiceId", currentVoiceId)
                    put("provider", provider)
                    put("emotion", "neutral")
                    put("language", readingLanguageCode)
                }

                val request = Request.Builder()
                    .url(prepareUrl(idx))
                    .header("Authorization", "Bearer $accessToken")
                    .header("Content-Type", "application/json")
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()

                httpClient.newCall(request).execute().use { response ->
                    Log.d(TAG, "Prepare para $idx: ${response.code}")
                    if (!response.isSuccessful) {
                        PrepareResult(false)
                    } else {
                        val prepareBody = response.body?.string().orEmpty()
                        // A body that is empty or not JSON is treated as not cached.
                        val alreadyCached = runCatching { JSONObject(prepareBody).optBoolean("cached", false) }
                            .getOrDefault(false)
                        if (!alreadyCached) generatedThisSession.add(idx)
                        // fromCache is true only when the server reports the audio as cached and
                        // this session did not generate the index itself. For example, a paragraph
                        // that was prefetched earlier and is now reported cached gives fromCache
                        // false.
                        PrepareResult(true, alreadyCached && !generatedThisSession.contains(idx))
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Prepare error para $idx: ${e.message}")
                PrepareResult(false)
            }
        }

    // ── Playback via streaming URL ────────────────────────────────────────────
    // Returns true if completed (or skipped), false if cancelled.
    //
    // All ExoPlayer calls run on Dispatchers.Main (ExoPlayer is not thread-safe).

    internal suspend fun playStreamUrl(idx: Int): Boolean {
        val url = streamUrl(idx)
        // The token is cut off before logging, and the rest is capped at 80 characters.
        Log.d(TAG, "Playing stream: para $idx → ${url.substringBefore("?token=").take(80)}...")

        val player = exoPlayer ?: return false

        // The previous stream is stopped and cleared before the new item is loaded, so the player
        // holds one paragraph at a time.
        withContext(Dispatchers.Main) {
            player.stop()
            player.clearMediaItems()
            player.setMediaItem(MediaItem.fromUri(url))
            player.prepare()
            // A pause made while this paragraph was being prepared keeps the new stream paused.
            player.playWhenReady = !manuallyPaused
        }

        // Wait for player to leave IDLE (max 15s)
        var idleTicks = 0
        // 150 ticks of 100 ms cap this wait at 15 s. If the player is still IDLE after that,
        // polling below starts anyway.
        while (idleTicks < 150) {
            delay(100)
            idleTicks++
            val readyState = withContext(Dispatchers.Main) { player.playbackState }
            if (readyState == Player.STATE_BUFFERING ||
                readyState == Player.STATE_READY ||
                readyState == Player.STATE_ENDED
            ) break
            if (!kotlinx.coroutines.currentCoroutineContext().isActive) return false
        }

        // Poll until audio completes (max 120s safety cap)
        var playingTicks = 0
        var stuckTicks = 0
        var lastPosition = -1L

        while (true) {
            if (playingTicks > 1200) {
                Log.w(TAG, "Para $idx: timeout after ${1200 / 10}s, moving on")
                withContext(Dispatchers.Main) {
                    player.pause()
                    player.clearMediaItems()
                }
                return true
            }
            if (!kotlinx.coroutines.currentCoroutineContext().isActive) {
                withContext(Dispatchers.Main) {
                    player.pause()
                    player.clearMediaItems()
                }
                return false
            }

            // [state, pos, dur, isPlaying]
            val info = withContext(Dispatchers.Main) {
                listOf(
                    player.playbackState.toLong(),
                    player.currentPosition,
                    player.duration,
                    if (player.isPlaying) 1L else 0L
                )
            }
            val state = info[0]
            val pos = info[1]
            val dur = info[2]
            val isPlaying = info[3]

            // Paused: idle the poll — no stream teardown, no stuck-protection, and the
            // ticks don't count toward the timeout.
            if (manuallyPaused) {
                delay(100)
                continue
            }

            // Log every 10 ticks for diagnostics
            if (playingTicks % 10 == 0) {
                Log.d(TAG, "Para $idx poll tick=$playingTicks state=$state pos=$pos dur=$dur playing=$isPlaying")
            }

            // Natural end: STATE_ENDED is the most reliable signal
            if (state == Player.STATE_ENDED.toLong()) {
                Log.d(TAG, "Para $idx: STATE_ENDED at tick $playingTicks")
                return true
            }

            // Near-end: position within 300ms of duration
            if (dur > 0 && pos >= dur - 300) {
                Log.d(TAG, "Para $idx: near end ($pos/$dur), completing")
                delay(400)
                break
            }

            // Stuck detection: playing but position not advancing for 3 seconds
            if (isPlaying == 1L) {
                if (pos == lastPosition) {
                    stuckTicks++
                    if (stuckTicks >= 30) {
                        Log.w(TAG, "Para $idx: stuck at pos=$pos, skipping")
                        withContext(Dispatchers.Main) {
                            player.pause()
                            player.clearMediaItems()
                        }
                        return true
                    }
                } else {
                    stuckTicks = 0
                    lastPosition = pos
                }
            } else {
                // Not playing after having played → treat as complete, unless it is rebuffering
                if (playingTicks > 20 && lastPosition > 0L && state != Player.STATE_BUFFERING.toLong()) {
                    Log.d(TAG, "Para $idx: stopped after playing, pos=$pos dur=$dur")
                    return true
                }
            }

            delay(100)
            playingTicks++
        }

        // Final pause on the Main dispatcher
        withContext(Dispatchers.Main) { player.pause() }
        return true
    }

    /** Synthesizes a single paragraph ahead of time on the IO dispatcher. */
    fun prefetchPage(idx: Int) {
        // These guards mirror the loop's checks. A paragraph that is out of range, skippable or
        // not ready is never sent.
        if (jobId.isEmpty()) return
        if (idx < 0 || idx >= paragraphs.size) return
        if (isSkippable(idx) || !isReadyToSynth(idx)) return

        // This job is not stored, so only release() cancelling the scope stops it.
        scope.launch(Dispatchers.IO) {
            if (isActive) prefetchParagraph(idx)
        }
    }

    /**
     * Sends the same request to the same prepare endpoint as prepareParagraph. It returns nothing
     * and only records indices the server reports as newly generated.
     */
    internal suspend fun prefetchParagraph(idx: Int) {
        val text = cleanText(idx)
        if (text.isBlank()) return
        try {
            val provider = ttsProvider.serverProviderId()
                ?: error("LOCAL_DEVICE is not a server TTS provider")
            val body = JSONObject().apply {
                put("text", text)
                put("voiceId", currentVoiceId)
                put("provider", provider)
                put("emotion", "neutral")
                put("language", readingLanguageCode)
            }
            val request = Request.Builder()
                .url(prepareUrl(idx))
                .header("Authorization", "Bearer $accessToken")
                .header("Content-Type", "application/json")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            httpClient.newCall(request).execute().use { response ->
                Log.d(TAG, "Prefetch para $idx: ${response.code}")
                // Because use is inline, this return leaves prefetchParagraph itself.
                if (!response.isSuccessful) return
                val prefetchBody = response.body?.string().orEmpty()
                val alreadyCached = runCatching { JSONObject(prefetchBody).optBoolean("cached", false) }
                    .getOrDefault(false)
                if (!alreadyCached) generatedThisSession.add(idx)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Prefetch failed para $idx: ${e.message}")
        }
    }

    // ── Playback transport ───────────────────────────────────────────────────

    fun pause() {
        // Pause the player directly; the playback loop sees manuallyPaused and idles
        // without touching the player.
        manuallyPaused = true
        exoPlayer?.pause()
        _state.value = _state.value.copy(isPlaying = false, isLoading = false)
    }

    fun resume() {
        val idx = _state.value.currentIndex
        manuallyPaused = false
        exoPlayer?.play()
        _state.value = _state.value.copy(isPlaying = true)
        // A new loop is started only when the old one has ended, for example after a
        // provider-error stop or the end of the list. Otherwise the idling poll picks up playback
        // again.
        if (playJob == null || playJob?.isActive == false) startPlayingFrom(idx)
    }

    fun seekTo(index: Int) {
        playJob?.cancel()
        // Stopping the player makes the cancelled loop's stream stop at once instead of waiting
        // for its next poll.
        exoPlayer?.stop()
        // A seek clears a pause so the new position actually plays.
        manuallyPaused = false
        consecutiveFailures = 0
        var actual = index
        // An index at or past the end leaves the new loop with nothing to play, so it only
        // publishes isPlaying false.
        while (actual < paragraphs.size && isSkippable(actual)) actual++
        _state.value = _state.value.copy(currentIndex = actual)
        startPlayingFrom(actual)
    }

    /**
     * This only clears the counter and flags. Playback does not restart until resume() or seekTo()
     * is called.
     */
    fun resetProviderErrors() {
        consecutiveFailures = 0
        if (_state.value.stoppedOnProviderError) {
            _state.value = _state.value.copy(stoppedOnProviderError = false, error = null)
        }
    }

    /**
     * After scope.cancel(), startPlayingFrom and prefetchPage launch nothing, so this instance
     * cannot be reused.
     */
    fun release() {
        playJob?.cancel()
        prefetchJob?.cancel()
        manuallyPaused = false
        generatedThisSession.clear()
        scope.cancel()
        exoPlayer?.release()
        exoPlayer = null
    }
}
