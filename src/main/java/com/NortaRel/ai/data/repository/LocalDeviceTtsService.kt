package com.NortaRel.ai.data.repository

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import com.NortaRel.ai.data.model.LocalTtsVoice
import com.NortaRel.ai.data.model.ReadingLanguage
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel
import com.NortaRel.ai.ui.viewmodel.collectLocalPlaybackState
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Narration with the device's own TextToSpeech: the paragraphs are spoken one after another, each
 * utterance's onDone starting the next. Works without an account and without the server.
 *
 * All control calls and all engine callbacks run on the main thread. Every control call bumps
 * [generation], so callbacks of utterances spoken before it are ignored.
 */
class LocalDeviceTtsService(private val context: Context) {

    private val _state = MutableStateFlow(PlaybackState())
    val state: StateFlow<PlaybackState> = _state.asStateFlow()

    private val mainHandler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val engine = AndroidLocalTtsEngine(context.applicationContext, ProgressListener())

    private var paragraphs: List<String> = emptyList()
    private var currentIndex = 0
    private var generation = 0
    private var startJob: Job? = null

    /** Language and preferred voice of the last speak call, applied once the engine is ready. */
    private var pendingVoice: Pair<ReadingLanguage, String?>? = null

    /**
     * Mirrors [state] into the reader's narration state until the calling coroutine is cancelled.
     */
    suspend fun runLocalTtsService(viewModel: ReaderViewModel) {
        viewModel.collectLocalPlaybackState(this)
    }

    /**
     * Speaks [paragraphs] from [fromIndex] to the end. The voice is [preferredVoiceId] when the
     * device has it for [language], else the one saved for that language, else the first one;
     * without any device voice for the language the engine's default voice for its locale is used.
     */
    fun speak(
        paragraphs: List<String>,
        fromIndex: Int,
        language: ReadingLanguage,
        preferredVoiceId: String? = null,
    ) {
        this.paragraphs = paragraphs
        currentIndex = fromIndex.coerceIn(0, (paragraphs.size - 1).coerceAtLeast(0))
        pendingVoice = language to preferredVoiceId
        start()
    }

    fun pause() {
        startJob?.cancel()
        generation++
        engine.stop()
        _state.value = _state.value.copy(isPlaying = false, isLoading = false)
    }

    /** Starts the current paragraph again from its beginning (TextToSpeech cannot resume). */
    fun resume() {
        if (paragraphs.isEmpty()) return
        start()
    }

    fun seekTo(index: Int) {
        if (paragraphs.isEmpty()) return
        currentIndex = index.coerceIn(0, paragraphs.size - 1)
        if (_state.value.isPlaying) {
            generation++
            speakCurrent()
        } else {
            _state.value = _state.value.copy(currentIndex = currentIndex)
        }
    }

    /** Stops speaking but keeps the engine, so a later [speak] starts at once. */
    fun stop() {
        startJob?.cancel()
        generation++
        engine.stop()
        _state.value = PlaybackState(currentIndex = currentIndex)
    }

    /** Stops speaking and releases the engine. */
    fun shutdown() {
        stop()
        engine.shutdown()
    }

    private fun start() {
        startJob?.cancel()
        generation++
        engine.stop()
        if (!engine.isReady) {
            _state.value = PlaybackState(currentIndex = currentIndex, isLoading = true)
        }
        startJob = scope.launch {
            val init = engine.initialize()
            if (init.isFailure) {
                Log.e(TAG, "TextToSpeech init failed", init.exceptionOrNull())
                engine.shutdown()
                _state.value = PlaybackState(
                    currentIndex = currentIndex,
                    error = "Локальный синтез речи недоступен.",
                    stoppedOnProviderError = true,
                )
                return@launch
            }
            pendingVoice?.let { (language, preferredVoiceId) -> applyVoice(language, preferredVoiceId) }
            pendingVoice = null
            speakCurrent()
        }
    }

    private fun applyVoice(language: ReadingLanguage, preferredVoiceId: String?) {
        val locale = LocalTtsVoiceSelector.localeFor(language)
        val localeTag = locale.toLanguageTag()
        val voices = LocalTtsVoiceSelector.filterForLocale(engine.getAvailableVoices(locale), locale)
        val preferred = voices.firstOrNull { it.id == preferredVoiceId }
        if (preferred != null) LocalTtsVoicePrefs.save(context, localeTag, preferred)
        val voice = preferred
            ?: LocalTtsVoiceSelector.chooseSavedOrFallback(voices, LocalTtsVoicePrefs.savedVoiceId(context, localeTag))
        if (voice == null || engine.selectVoice(voice.id).isFailure) {
            val result = engine.setLanguage(locale)
            if (result < TextToSpeech.LANG_AVAILABLE) Log.w(TAG, "Language $localeTag not available: $result")
        }
    }

    private fun speakCurrent() {
        // Images and blank paragraphs are skipped; a title is spoken without its markers (as AudioPlayer does).
        while (currentIndex < paragraphs.size &&
            (paragraphs[currentIndex].isBlank() || paragraphs[currentIndex].startsWith("\u0000IMG:"))) currentIndex++
        if (currentIndex >= paragraphs.size) {
            // End of the text: not playing, the last paragraph stays current.
            currentIndex = (paragraphs.size - 1).coerceAtLeast(0)
            _state.value = PlaybackState(currentIndex = currentIndex)
            return
        }
        _state.value = PlaybackState(isPlaying = true, currentIndex = currentIndex)
        engine.speak(paragraphs[currentIndex].removePrefix("\u0001TITLE:").removeSuffix("\u0001"), utteranceId(currentIndex))
    }

    private fun utteranceId(index: Int) = "$generation:$index"

    private fun onUtteranceDone(utteranceId: String) {
        if (utteranceId != utteranceId(currentIndex) || !_state.value.isPlaying) return
        currentIndex++
        speakCurrent()
    }

    private fun onUtteranceError(utteranceId: String, errorCode: Int) {
        if (utteranceId != utteranceId(currentIndex)) return
        Log.e(TAG, "Utterance $utteranceId failed: $errorCode")
        _state.value = PlaybackState(
            currentIndex = currentIndex,
            error = "Ошибка локального синтеза речи ($errorCode).",
            stoppedOnProviderError = true,
        )
    }

    /** TextToSpeech calls these on its own thread; they are handled on the main thread. */
    private inner class ProgressListener : UtteranceProgressListener() {
        override fun onStart(utteranceId: String) {}

        override fun onDone(utteranceId: String) {
            mainHandler.post { onUtteranceDone(utteranceId) }
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String) {
            mainHandler.post { onUtteranceError(utteranceId, TextToSpeech.ERROR) }
        }

        override fun onError(utteranceId: String, errorCode: Int) {
            mainHandler.post { onUtteranceError(utteranceId, errorCode) }
        }
    }

    private companion object {
        const val TAG = "LocalDeviceTtsService"
    }
}

/**
 * [LocalTtsEngine] on android.speech.tts.TextToSpeech. The engine is created by [initialize] and
 * released by [shutdown]; a later [initialize] creates a new one. The voice picker uses one without
 * a [listener] to list and preview the device's voices.
 */
internal class AndroidLocalTtsEngine(
    private val context: Context,
    private val listener: UtteranceProgressListener? = null,
) : LocalTtsEngine {

    private var tts: TextToSpeech? = null
    private var init: CompletableDeferred<Result<Unit>>? = null

    val isReady: Boolean
        get() = init?.isCompleted == true && tts != null

    override suspend fun initialize(): Result<Unit> {
        val pending = init ?: CompletableDeferred<Result<Unit>>().also { deferred ->
            init = deferred
            tts = TextToSpeech(context) { status ->
                deferred.complete(
                    if (status == TextToSpeech.SUCCESS) Result.success(Unit)
                    else Result.failure(IllegalStateException("TextToSpeech init status $status"))
                )
            }.apply { setOnUtteranceProgressListener(listener) }
        }
        return pending.await()
    }

    override fun getAvailableVoices(locale: Locale): List<LocalTtsVoice> {
        val engine = tts ?: return emptyList()
        val voices = runCatching { engine.voices }.getOrNull() ?: return emptyList()
        return voices
            .filter { it.locale.language.equals(locale.language, ignoreCase = true) }
            .map { voice ->
                LocalTtsVoice(
                    id = voice.name,
                    displayName = voice.name,
                    localeTag = voice.locale.toLanguageTag(),
                    enginePackage = engine.defaultEngine,
                    requiresNetwork = voice.isNetworkConnectionRequired,
                    quality = voice.quality,
                    latency = voice.latency,
                )
            }
    }

    override fun selectVoice(voiceId: String): Result<Unit> {
        val engine = tts ?: return Result.failure(IllegalStateException("TextToSpeech not initialized"))
        val voice = runCatching { engine.voices }.getOrNull()?.firstOrNull { it.name == voiceId }
            ?: return Result.failure(NoSuchElementException("Voice $voiceId not found"))
        return if (engine.setVoice(voice) == TextToSpeech.SUCCESS) Result.success(Unit)
        else Result.failure(IllegalStateException("setVoice failed for $voiceId"))
    }

    fun setLanguage(locale: Locale): Int = tts?.setLanguage(locale) ?: TextToSpeech.LANG_NOT_SUPPORTED

    override fun speak(text: String, utteranceId: String) {
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
    }

    override fun preview(voiceId: String, text: String) {
        selectVoice(voiceId)
        speak(text, "preview:$voiceId")
    }

    override fun stop() {
        tts?.stop()
    }

    override fun shutdown() {
        tts?.stop()
        tts?.shutdown()
        tts = null
        init = null
    }
}
