/*
 * Drives a PDF reading screen: it opens the document at construction, exposes its pages, title,
 * outline and saved page as state flows, and narrates pages either with the device's speech engine
 * or with a server audio player, one page per paragraph. Page text is resolved lazily through
 * resolvePage, which shares one deferred per page among playback, look-ahead and background
 * generation and caches results in rawPageTexts and resolvedPages. Settings changes that alter a
 * page's final text clear the resolved cache. Cloud narration needs a job id from ensureJobId,
 * which prepares the book on the server and is cached in currentJobId until the voice, provider or
 * language changes. startLocalNarration and startPlayer each release the other engine first, and
 * collector jobs mirror the active engine's state into playbackState.
 */
package com.NortaRel.ai.ui.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.NortaRel.ai.data.model.BookChapter
import com.NortaRel.ai.data.model.BookMeta
import com.NortaRel.ai.data.model.DefaultVoices
import com.NortaRel.ai.data.model.NormalizationProvider
import com.NortaRel.ai.data.model.ReadingLanguage
import com.NortaRel.ai.data.model.ReadingLanguages
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.data.repository.AiServerRepository
import com.NortaRel.ai.data.repository.AudioPlayer
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.data.repository.BookCloudSyncManager
import com.NortaRel.ai.data.repository.BookCloudSyncStatus
import com.NortaRel.ai.data.repository.CloudBookRegistrationData
import com.NortaRel.ai.data.repository.InsufficientBalanceException
import com.NortaRel.ai.data.repository.LocalDeviceTtsService
import com.NortaRel.ai.data.repository.MarkupRepository
import com.NortaRel.ai.data.repository.PdfDocumentSource
import com.NortaRel.ai.data.repository.PlaybackState
import com.NortaRel.ai.data.repository.createAudioJob
import com.NortaRel.ai.data.repository.ocrImage
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * PDF reader: pages are rendered on demand; for narration each page is one "paragraph" of the
 * players. A page's text is its text layer, or, for an image-only page, the OCR of the rendered
 * page (AI server, logged in only).
 */
class PdfReaderViewModel(
    internal val context: Context,
    internal val bookPath: String,
    private val authRepository: AuthRepository
) : ViewModel() {

    internal val TAG = "PdfReaderViewModel"

    /**
     * Null until loadDocument succeeds and again after onCleared; while it is null, renderPage
     * returns null, pageTexts returns an empty list and resolvePageInternal returns "".
     */
    private var source: PdfDocumentSource? = null

    // Document
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    private val _pageCount = MutableStateFlow(0)
    val pageCount: StateFlow<Int> = _pageCount
    private val _bookTitle = MutableStateFlow("Загрузка...")
    val bookTitle: StateFlow<String> = _bookTitle
    private val _bookMeta = MutableStateFlow<BookMeta?>(null)
    val bookMeta: StateFlow<BookMeta?> = _bookMeta
    private val _chapters = MutableStateFlow<List<BookChapter>>(emptyList())
    val chapters: StateFlow<List<BookChapter>> = _chapters

    // Reading position, kept in the same per-book prefs file as the screen's reading mode
    private val readingPrefs =
        context.getSharedPreferences("reading_progress_${bookPath.hashCode()}", Context.MODE_PRIVATE)
    /**
     * The saved page is read before the page count is known; loadDocument clamps it once the count
     * is loaded.
     */
    private val _currentPage = MutableStateFlow(readingPrefs.getInt("pdf_page", 0))
    val currentPage: StateFlow<Int> = _currentPage

    // Narration
    internal val _narrationStatus = MutableStateFlow<NarrationStatus>(NarrationStatus.Idle)
    val narrationStatus: StateFlow<NarrationStatus> = _narrationStatus
    internal val _playbackState = MutableStateFlow(PlaybackState())
    val playbackState: StateFlow<PlaybackState> = _playbackState

    private val voicePrefs = context.getSharedPreferences("voice_prefs", Context.MODE_PRIVATE)
    private val _currentVoiceId = MutableStateFlow(
        voicePrefs.getString("selected_voice_id", DefaultVoices.SINGLE_VOICE_ID) ?: DefaultVoices.SINGLE_VOICE_ID
    )
    val currentVoiceIdState: StateFlow<String> = _currentVoiceId
    private val _currentVoiceName = MutableStateFlow(voicePrefs.getString("selected_voice_name", "") ?: "")
    val currentVoiceNameState: StateFlow<String> = _currentVoiceName

    private val ttsPrefs = context.getSharedPreferences("tts_prefs", Context.MODE_PRIVATE)
    /**
     * An unknown stored name makes valueOf throw, and runCatching then falls back to OPEN_AI.
     */
    private val _normProvider = MutableStateFlow(
        runCatching { NormalizationProvider.valueOf(ttsPrefs.getString("norm_provider", "OPEN_AI") ?: "OPEN_AI") }
            .getOrDefault(NormalizationProvider.OPEN_AI)
    )
    private val _readingLanguage = MutableStateFlow(
        ReadingLanguages.fromCode(ttsPrefs.getString("reading_language_code", "ru") ?: "ru")
    )
    val readingLanguage: StateFlow<ReadingLanguage> = _readingLanguage
    /**
     * Runs during construction and reads ttsPrefs and authRepository, so it must stay below
     * ttsPrefs: property initialisers run in declaration order.
     */
    private val _ttsProvider = MutableStateFlow(loadInitialTtsProvider())
    val ttsProvider: StateFlow<TtsProvider> = _ttsProvider

    private val _bgBookGenState = MutableStateFlow<BgBookGenState>(BgBookGenState.Idle)
    val bgBookGenState: StateFlow<BgBookGenState> = _bgBookGenState

    /**
     * Internal, so code elsewhere in the module can reach the live server player.
     */
    internal var audioPlayer: AudioPlayer? = null
    private var localTtsService: LocalDeviceTtsService? = null
    /**
     * The collector jobs mirror the device engine's or the player's state; each one is cancelled
     * before its engine is replaced or stopped.
     */
    private var localStateJob: Job? = null
    private var paraUpdateJob: Job? = null
    /**
     * Kept so startNarration can ignore a start while another is still running.
     */
    private var startNarrationJob: Job? = null
    private var bgBookGenJob: Job? = null

    private val cloudSyncManager = BookCloudSyncManager(context, authRepository)
    /**
     * The server audio job for the current book, voice, provider and language; empty means
     * ensureJobId must create one. Voice, provider and language changes reset it.
     */
    private var currentJobId: String = ""

    /** One text per page (text layer or placeholder), built once for the players. */
    private var pageTexts: List<String>? = null
    /** Text layer or OCR of a page, before normalization; independent of the reading language. */
    private val rawPageTexts = ConcurrentHashMap<Int, String>()
    /** Final narration text of a page, for the current reading language and normalizer. */
    private val resolvedPages = ConcurrentHashMap<Int, String>()
    /**
     * A plain HashMap, locked with synchronized(pageDeferreds) at every access; it holds one
     * running or finished resolution per page.
     */
    private val pageDeferreds = HashMap<Int, Deferred<String>>()

    /**
     * Used only for the page audio delete and prefetch calls, with 30-second connect and read
     * timeouts.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Starts the load at construction; the init block sits below all the properties it uses, so
     * they are already set.
     */
    init { loadDocument() }

    private fun loadDocument() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // Each blocking step runs on Dispatchers.IO so the main thread never waits on file
                // access.
                val src = withContext(Dispatchers.IO) { loadPdfSource(this@PdfReaderViewModel) }
                source = src
                val count = withContext(Dispatchers.IO) { src.pageCount }
                val info = withContext(Dispatchers.IO) { loadPdfInfo(src) }
                // The title falls back from the document info to the file name, then to a fixed
                // label.
                val title = info.title.ifBlank { File(bookPath).nameWithoutExtension.ifBlank { "PDF документ" } }
                _bookTitle.value = title
                // A broken outline only means no contents; the pages still open.
                _chapters.value = runCatching { withContext(Dispatchers.IO) { loadPdfOutline(src) } }
                    .onFailure { Log.w(TAG, "outline error: ${it.message}") }
                    .getOrDefault(emptyList())
                val cover = withContext(Dispatchers.IO) { loadPdfCover(src) }
                _bookMeta.value = BookMeta(
                    title = title,
                    author = info.author,
                    annotation = info.subject,
                    coverBase64 = cover,
                    fileSize = File(bookPath).length(),
                    filePath = bookPath
                )
                // Clamps the saved page: with 10 pages a saved 15 becomes 9, and with 0 pages the
                // bound coerces to 0, so the page is 0.
                _currentPage.value = _currentPage.value.coerceIn(0, (count - 1).coerceAtLeast(0))
                // The count is published after the page is clamped, so an observer of the count
                // already sees a page in range.
                _pageCount.value = count
                Log.d(TAG, "Loaded PDF: $count pages")
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends instead of being reported as a
                // load error.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "loadDocument error", e)
                _error.value = "Ошибка загрузки: ${e.message}"
                _bookTitle.value = "Ошибка"
            } finally {
                // Loading ends on success, on error and on cancellation.
                _isLoading.value = false
            }
        }
    }

    // ── Pages ────────────────────────────────────────────────────────────────

    /** The page rendered [widthPx] wide, or null while no document is open or on a render error. */
    suspend fun renderPage(index: Int, widthPx: Int): Bitmap? {
        val src = source ?: return null
        return withContext(Dispatchers.IO) {
            try {
                // Rendering errors become null so one bad page does not fail the viewer;
                // cancellation still propagates.
                src.renderPage(index, widthPx)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "renderPage[$index] error: ${e.message}")
                null
            }
        }
    }

    fun saveCurrentPage(page: Int) {
        _currentPage.value = page
        saveReadingPosition()
    }

    /**
     * Every page shown is written to prefs at once.
     */
    fun onPageShown(page: Int) = saveCurrentPage(page)

    fun saveReadingPosition() {
        // apply writes asynchronously, so this is cheap enough to call on each page change.
        readingPrefs.edit().putInt("pdf_page", _currentPage.value).apply()
    }

    // ── Page texts ───────────────────────────────────────────────────────────

    private suspend fun pageTexts(): List<String> {
        // Built once per open document and cached; with no document open, an empty list is
        // returned and nothing is cached.
        pageTexts?.let { return it }
        val src = source ?: return emptyList()
        return withContext(Dispatchers.IO) { collectPageTexts(src) }.also { pageTexts = it }
    }

    /**
     * The narration text of a page. Concurrent requests for one page (the player, the prefetch
     * of the next pages, background generation) share one resolution.
     */
    internal suspend fun resolvePage(index: Int): String {
        // getOrPut under the lock creates at most one deferred per page. The LAZY start runs it
        // only on the first await, and running it in viewModelScope keeps one caller's
        // cancellation from cancelling the shared work.
        val deferred = synchronized(pageDeferreds) {
            pageDeferreds.getOrPut(index) {
                viewModelScope.async(Dispatchers.IO, start = CoroutineStart.LAZY) {
                    resolvePageDeferred(this@PdfReaderViewModel, index)
                }
            }
        }
        // A failed resolution, or one that gave no text (OCR unavailable), is dropped, so the page
        // is tried again next time.
        fun forget() = synchronized(pageDeferreds) { if (pageDeferreds[index] === deferred) pageDeferreds.remove(index) }
        return try {
            // The deferred is kept only if resolvedPages now has the page; a result that was never
            // recorded, such as "" from a failed OCR, is forgotten so a later call tries again.
            deferred.await().also { if (!resolvedPages.containsKey(index)) forget() }
        } catch (e: Exception) {
            // forget removes the entry only if it is still this deferred, so a newer one created
            // after a cache clear is not removed.
            forget()
            throw e
        }
    }

    /**
     * Text layer, else OCR of the rendered page; then normalized or translated for the reading
     * language when a normalizer is chosen. Throws InsufficientBalanceException.
     */
    internal suspend fun resolvePageInternal(index: Int): String {
        // A cached final text is returned at once, so each page is normalized at most once per
        // language and normalizer.
        resolvedPages[index]?.let { return it }
        val src = source ?: return ""
        // The raw text is kept across language and normalizer changes, so extraction and OCR are
        // not repeated.
        val raw = rawPageTexts[index] ?: run {
            val layer = cleanPageText(src.extractPageText(index))
            // A blank text layer falls back to OCR; a null OCR result returns "" with nothing
            // cached, so the page can be tried again.
            val text = if (layer.isNotBlank()) layer else ocrPage(src, index) ?: return ""
            text.also { rawPageTexts[index] = it }
        }
        // A blank raw text is cached as final without calling the normalizer.
        if (raw.isBlank()) return raw.also { resolvedPages[index] = it }
        val np = _normProvider.value
        val key = authRepository.accessToken
        // Normalization needs both a chosen provider and a login; without either, the raw text is
        // spoken.
        val text = if (np != NormalizationProvider.OFF && key != null) {
            try {
                // The page is sent as one paragraph; a missing or blank answer falls back to the
                // raw text.
                MarkupRepository.normalizeFragment(
                    accessToken = key,
                    provider = np,
                    paragraphs = listOf(raw),
                    startIndex = 0,
                    size = 1,
                    readingLanguage = _readingLanguage.value
                ).firstOrNull()?.takeIf { it.isNotBlank() } ?: raw
            } catch (e: InsufficientBalanceException) {
                // A balance error propagates so callers can show the balance status; other errors
                // fall through to the raw text.
                throw e
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "normalize page $index error: ${e.message}")
                raw
            }
        } else raw
        // Cached even when the text is the raw fallback after an error.
        resolvedPages[index] = text
        return text
    }

    /** OCR of an image-only page; null when logged out or when the server gives no answer. */
    private suspend fun ocrPage(src: PdfDocumentSource, index: Int): String? {
        // OCR needs a login; when logged out, the page resolves to "".
        val key = authRepository.accessToken ?: return null
        // The page is rendered 1600 px wide as a JPEG at quality 85 and sent base64-encoded.
        val imageBase64 = src.renderPageAsJpegBase64(index, OCR_WIDTH_PX, OCR_JPEG_QUALITY)
        // The "original" reading language is sent to OCR as "ru".
        val lang = _readingLanguage.value.code.takeIf { it != "original" } ?: "ru"
        val text = AiServerRepository.ocrImage(key, imageBase64, "image/jpeg", lang) ?: return null
        return cleanPageText(text)
    }

    /** Prepares the pages after the one being narrated (ProcessAhead.kt). */
    internal fun processAhead(currentIndex: Int) {
        // The fully qualified name calls the package-level function instead of this method,
        // passing the scope, this view model, the page and the current page count.
        com.NortaRel.ai.ui.viewmodel.processAhead(viewModelScope, this, currentIndex, _pageCount.value)
    }

    /**
     * Raw texts are kept; only language- and normalizer-dependent results and the shared deferreds
     * are dropped, so the next request resolves the page again.
     */
    private fun clearResolvedTexts() {
        resolvedPages.clear()
        synchronized(pageDeferreds) { pageDeferreds.clear() }
    }

    // ── Settings ─────────────────────────────────────────────────────────────

    fun setNormProvider(p: NormalizationProvider) {
        // Clearing the resolved texts makes the next page requests normalize with the new
        // provider; the job id is kept.
        _normProvider.value = p
        ttsPrefs.edit().putString("norm_provider", p.name).apply()
        clearResolvedTexts()
    }

    fun setReadingLanguage(lang: ReadingLanguage) {
        // Choosing the same language again leaves the caches and the job intact.
        if (lang.code == _readingLanguage.value.code) return
        _readingLanguage.value = lang
        ttsPrefs.edit().putString("reading_language_code", lang.code).apply()
        // The job and the narration texts depend on the language.
        clearResolvedTexts()
        currentJobId = ""
        // A running player is updated in place, not restarted.
        audioPlayer?.readingLanguageCode = lang.code
        audioPlayer?.resetProviderErrors()
    }

    /**
     * Restores the saved provider, passing the login state to fromStoredName; a LOCAL_DEVICE
     * result is written back so the prefs hold what is actually used.
     */
    private fun loadInitialTtsProvider(): TtsProvider {
        val restored = TtsProvider.fromStoredName(
            ttsPrefs.getString("tts_provider", TtsProvider.LOCAL_DEVICE.name),
            isLoggedIn = authRepository.isLoggedIn
        )
        if (restored == TtsProvider.LOCAL_DEVICE) {
            ttsPrefs.edit().putString("tts_provider", restored.name).apply()
        }
        return restored
    }

    fun setTtsProvider(p: TtsProvider) {
        // The provider stays unchanged. Only the status asks for login.
        if (p.isCloud && !authRepository.isLoggedIn) {
            _narrationStatus.value = NarrationStatus.AuthRequired
            return
        }
        // The previous provider decides the ElevenLabs case below.
        val previous = _ttsProvider.value
        _ttsProvider.value = p
        ttsPrefs.edit().putString("tts_provider", p.name).apply()
        // Each provider is given a voice it can speak: the device gets the device profile,
        // SpeechKit keeps a SpeechKit voice or gets its default, and ElevenLabs gets its default
        // when the voice is a SpeechKit or device voice or when switching from the device
        // provider.
        when (p) {
            TtsProvider.LOCAL_DEVICE ->
                saveVoice(DefaultVoices.LOCAL_DEVICE_PROFILE.voiceId, DefaultVoices.LOCAL_DEVICE_PROFILE.name)
            TtsProvider.SPEECH_KIT ->
                if (_currentVoiceId.value !in DefaultVoices.SPEECHKIT_VOICES.map { it.voiceId }) {
                    saveVoice(DefaultVoices.SPEECHKIT_VOICE_ID, DefaultVoices.SPEECHKIT_VOICE_NAME)
                }
            TtsProvider.ELEVEN_LABS ->
                if (_currentVoiceId.value in DefaultVoices.SPEECHKIT_VOICES.map { it.voiceId } ||
                    _currentVoiceId.value == DefaultVoices.LOCAL_DEVICE_PROFILE.voiceId ||
                    previous == TtsProvider.LOCAL_DEVICE
                ) {
                    saveVoice(DefaultVoices.SINGLE_VOICE_ID, DefaultVoices.DEFAULT_VOICE_NAME)
                }
        }
        if (p == TtsProvider.SPEECH_KIT) {
            val code = _readingLanguage.value.code
            // SpeechKit speaks only the original, Russian and English.
            if (code != "original" && code != "ru" && code != "en") setReadingLanguage(ReadingLanguages.RUSSIAN)
        }
        // Every accepted change drops the job and stops narration, so the next Play starts with
        // the new provider.
        currentJobId = ""
        audioPlayer?.resetProviderErrors()
        stopNarration()
    }

    /**
     * Saves the voice and updates a live server player in place; the device engine reads the saved
     * voice id at its next speak call in startLocalNarration.
     */
    fun setVoice(voiceId: String, provider: TtsProvider, name: String = "") {
        saveVoice(voiceId, name)
        audioPlayer?.ttsProvider = provider
        audioPlayer?.currentVoiceId = voiceId
        audioPlayer?.voiceName = name
        // The next cloud start creates a job for the new voice.
        currentJobId = ""
        audioPlayer?.resetProviderErrors()
    }

    /**
     * Writes both flows and both prefs keys together, so the id and the name stay paired.
     */
    private fun saveVoice(voiceId: String, name: String) {
        _currentVoiceId.value = voiceId
        _currentVoiceName.value = name
        voicePrefs.edit()
            .putString("selected_voice_id", voiceId)
            .putString("selected_voice_name", name)
            .apply()
    }

    // ── Narration ────────────────────────────────────────────────────────────

    /** Narrates from [fromPage] to the end: device TTS, or server voices when logged in. */
    fun startNarration(fromPage: Int) {
        // A tap while a start is still running is ignored, not queued.
        if (startNarrationJob?.isActive == true) return
        startNarrationJob = viewModelScope.launch {
            _narrationStatus.value = NarrationStatus.PreparingFirst("Подготовка текста...")
            try {
                val texts = pageTexts()
                if (texts.isEmpty()) {
                    _narrationStatus.value = NarrationStatus.Error("В документе нет страниц")
                    return@launch
                }
                // fromPage is clamped: 50 in a 12-page document starts at page 11.
                val start = fromPage.coerceIn(0, texts.size - 1)
                val key = authRepository.accessToken
                // Without an access token the device voice is used even if a cloud provider is set.
                if (_ttsProvider.value == TtsProvider.LOCAL_DEVICE || key == null) {
                    startLocalNarration(texts, start)
                    return@launch
                }

                _narrationStatus.value = NarrationStatus.PreparingFirst("Подключение к серверу...")
                // While it runs, ensureJobId replaces the status with each book-preparation step.
                val jobId = ensureJobId(key)
                if (jobId == null) {
                    // An error that ensureJobId already set is more specific, so it is kept.
                    if (_narrationStatus.value !is NarrationStatus.Error) {
                        _narrationStatus.value = NarrationStatus.Error("Не удалось создать задание озвучки")
                    }
                    return@launch
                }
                startPlayer(texts, start, key, jobId)
            } catch (e: InsufficientBalanceException) {
                _narrationStatus.value = NarrationStatus.InsufficientBalance
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "startNarration error", e)
                _narrationStatus.value = NarrationStatus.Error("Ошибка: ${e.message}")
            }
        }
    }

    private fun startLocalNarration(texts: List<String>, fromPage: Int) {
        // The server player and its collector are released first, so only one engine speaks.
        audioPlayer?.release()
        audioPlayer = null
        paraUpdateJob?.cancel()

        // The engine is created once and reused.
        val service = localTtsService ?: LocalDeviceTtsService(context).also { localTtsService = it }
        service.speak(
            paragraphs = texts,
            fromIndex = fromPage,
            language = _readingLanguage.value,
            preferredVoiceId = _currentVoiceId.value
        )
        // Mirrored from this start on (after speak, so the first state seen is this run's), until
        // the narration is stopped.
        localStateJob?.cancel()
        localStateJob = viewModelScope.launch {
            // The collector is cancelled in stopNarration and onCleared, and before the next local
            // start.
            service.state.collect(StartLocalNarrationCollector(this@PdfReaderViewModel))
        }
    }

    /**
     * Starts server narration from fromPage with the given job; the device engine is shut down and
     * its instance dropped, so a later local start builds a new one.
     */
    private fun startPlayer(texts: List<String>, fromPage: Int, accessToken: String, jobId: String) {
        // Only one engine speaks at a time.
        audioPlayer?.release()
        localStateJob?.cancel()
        localStateJob = null
        localTtsService?.shutdown()
        localTtsService = null
        paraUpdateJob?.cancel()
        // The player is configured before it is published in audioPlayer and prepared.
        val player = AudioPlayer(context, accessToken, _ttsProvider.value, fromPage).apply {
            currentVoiceId = _currentVoiceId.value
            voiceName = _currentVoiceName.value
            readingLanguageCode = _readingLanguage.value.code
            this.jobId = jobId
        }
        audioPlayer = player

        // Mirrors the player's state into this view model until the job is cancelled.
        paraUpdateJob = viewModelScope.launch {
            player.state.collect(PlaybackStateCollector(this@PdfReaderViewModel))
        }

        // A page is spoken once it is resolved; an unresolved one reads as "" so it is never
        // synthesized ahead from its raw text.
        player.prepare(
            paragraphs = texts,
            getNormalizedText = { i -> resolvedPages[i].orEmpty() },
            startIndex = fromPage,
            awaitNormalizedText = { i ->
                try {
                    // Errors turn into "" so playback goes on; a balance error also sets the
                    // balance status.
                    resolvePage(i)
                } catch (e: InsufficientBalanceException) {
                    _narrationStatus.value = NarrationStatus.InsufficientBalance
                    ""
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "resolvePage[$i] error: ${e.message}")
                    ""
                }
            }
        )
    }

    /**
     * Returns the cached job id, or prepares the book on the server and creates an audio job; it
     * returns null on any failure, and the status callback reports each preparation step.
     */
    private suspend fun ensureJobId(accessToken: String, retryRegister: Boolean = true): String? {
        if (currentJobId.isNotEmpty()) return currentJobId

        val book = cloudSyncManager.ensureBookReady(registrationData()) { status ->
            _narrationStatus.value = NarrationStatus.PreparingFirst(status.toNarrationMessage())
        } ?: return null

        // A provider with no server id yields null, so no job is created.
        val provider = _ttsProvider.value.serverProviderId() ?: return null
        val result = AiServerRepository.createAudioJob(
            accessToken = accessToken,
            bookId = book.serverBookId,
            voiceId = _currentVoiceId.value,
            provider = provider,
            language = _readingLanguage.value.code
        )
        val id = result.jobId
        if (!id.isNullOrBlank()) {
            currentJobId = id
            return id
        }
        // Once: the cached server book id is dropped and the book registered again.
        if (retryRegister && result.errorCode in setOf("BookNotRegistered", "BookAccessDenied")) {
            // The cached server id is dropped by file hash, so the retry registers the book again.
            cloudSyncManager.clearCachedServerBookId(BookCloudSyncManager.computeFileHash(context, bookPath))
            return ensureJobId(accessToken, retryRegister = false)
        }
        // Reached for this error only on the retry, once re-registration has not helped.
        if (result.errorCode == "BookAccessDenied") {
            _narrationStatus.value = NarrationStatus.Error("Нет доступа к зарегистрированной книге")
        }
        return null
    }

    /** Pages stand for paragraphs; each outline entry runs to the page before the next one. */
    private suspend fun registrationData(): CloudBookRegistrationData {
        val count = _pageCount.value
        val outline = _chapters.value
        return CloudBookRegistrationData(
            localPath = bookPath,
            title = _bookTitle.value,
            author = _bookMeta.value?.author.orEmpty(),
            language = _bookMeta.value?.language?.ifBlank { null } ?: "ru",
            fileHash = BookCloudSyncManager.computeFileHash(context, bookPath),
            fileSizeBytes = File(bookPath).length(),
            chapters = outline.mapIndexed { i, chapter ->
                val end = if (i + 1 < outline.size) outline[i + 1].paragraphIndex - 1 else count - 1
                Triple(chapter.title, chapter.paragraphIndex, end)
            },
            totalParagraphs = count
        )
    }

    /**
     * Turns each book-sync step into the preparing message shown during narration start.
     */
    private fun BookCloudSyncStatus.toNarrationMessage(): String = when (this) {
        BookCloudSyncStatus.LOCAL_ONLY -> "Подготовка книги..."
        BookCloudSyncStatus.CHECKING -> "Проверка книги..."
        BookCloudSyncStatus.REGISTERING -> "Регистрация книги..."
        BookCloudSyncStatus.UPLOADING -> "Отправка книги..."
        BookCloudSyncStatus.READY -> "Создание озвучки..."
        BookCloudSyncStatus.FAILED -> "Не удалось подготовить книгу"
    }

    /** Previous/next page in the player: jumps while narrating, else starts there. */
    fun narratePage(page: Int) {
        // Idle means nothing is running, so a fresh start is made; otherwise the running engine
        // seeks.
        if (_narrationStatus.value is NarrationStatus.Idle) {
            startNarration(page)
            return
        }
        // When a device engine exists it takes the seek, and the server player is not asked.
        localTtsService?.let { service ->
            service.seekTo(page)
            return
        }
        // Otherwise the package-level helper seeks the server player.
        seekToPage(this, page)
    }

    /**
     * The direction is taken from the mirrored isPlaying; the status is set here directly rather
     * than waiting for the collectors.
     */
    fun togglePlayPause() {
        localTtsService?.let { service ->
            if (_playbackState.value.isPlaying) {
                service.pause()
                _narrationStatus.value = NarrationStatus.Paused
            } else {
                service.resume()
                _narrationStatus.value = NarrationStatus.Playing
            }
            return
        }
        // With no engine running, the toggle does nothing.
        val player = audioPlayer ?: return
        if (_playbackState.value.isPlaying) {
            player.pause()
            _narrationStatus.value = NarrationStatus.Paused
        } else {
            player.resume()
            _narrationStatus.value = NarrationStatus.Playing
        }
    }

    fun stopNarration() {
        // The start job is cancelled first, so a start still in progress cannot create a player
        // after the stop.
        startNarrationJob?.cancel()
        paraUpdateJob?.cancel()
        localStateJob?.cancel()
        audioPlayer?.release()
        audioPlayer = null
        // Only stopped, so the next local start reuses the engine.
        localTtsService?.stop()
        // The collectors are gone, so the stopped state is set here.
        _playbackState.value = _playbackState.value.copy(isPlaying = false, isLoading = false)
        _narrationStatus.value = NarrationStatus.Idle
    }

    /** Drops a page's audio on the server and its text, then narrates from that page again. */
    fun regeneratePage(page: Int) {
        viewModelScope.launch {
            _narrationStatus.value = NarrationStatus.PreparingFirst("Регенерация...")
            try {
                val key = authRepository.accessToken
                if (key == null) {
                    _narrationStatus.value = NarrationStatus.AuthRequired
                    return@launch
                }
                // Without a job there is no server audio to delete.
                if (currentJobId.isNotEmpty()) deletePageAudio(key, currentJobId, page)
                rawPageTexts.remove(page)
                resolvedPages.remove(page)
                synchronized(pageDeferreds) { pageDeferreds.remove(page) }

                val texts = pageTexts()
                if (page !in texts.indices) return@launch
                val jobId = ensureJobId(key) ?: run {
                    _narrationStatus.value = NarrationStatus.Error("Не удалось создать задание озвучки")
                    return@launch
                }
                startPlayer(texts, page, key, jobId)
            } catch (e: InsufficientBalanceException) {
                _narrationStatus.value = NarrationStatus.InsufficientBalance
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "regeneratePage error", e)
                _narrationStatus.value = NarrationStatus.Error("Ошибка: ${e.message}")
            }
        }
    }

    /**
     * Only exceptions are caught and logged; the response code is not checked, and the response is
     * closed to free the connection.
     */
    private suspend fun deletePageAudio(accessToken: String, jobId: String, page: Int) = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("${AiServerRepository.BASE_URL}/api/stream/$jobId/$page")
                .header("Authorization", "Bearer $accessToken")
                .delete()
                .build()
            httpClient.newCall(request).execute().close()
        } catch (e: Exception) {
            Log.w(TAG, "Delete cache error: ${e.message}")
        }
    }

    // ── Background generation of the whole document ──────────────────────────

    /**
     * Resolves every page (text layer or OCR) and asks the server to synthesize it with the
     * current voice, provider and language.
     */
    fun startBackgroundBookGeneration() {
        // Any previous run is cancelled before a new one starts.
        bgBookGenJob?.cancel()
        val total = _pageCount.value
        // Running(0, total) is shown at once, before the login and job checks.
        _bgBookGenState.value = BgBookGenState.Running(0, total)

        bgBookGenJob = viewModelScope.launch {
            try {
                val key = authRepository.accessToken
                if (key == null) {
                    _narrationStatus.value = NarrationStatus.AuthRequired
                    _bgBookGenState.value = BgBookGenState.Error(
                        "Эта функция доступна после входа в аккаунт. Пока вы можете использовать бесплатное озвучивание через синтез речи на устройстве."
                    )
                    return@launch
                }
                val provider = _ttsProvider.value.serverProviderId() ?: run {
                    _bgBookGenState.value = BgBookGenState.Error("Локальный TTS не поддерживает фоновую облачную генерацию")
                    return@launch
                }
                val statusBefore = _narrationStatus.value
                // The finally restores the earlier status even when ensureJobId throws.
                val jobId = try { ensureJobId(key) } finally {
                    // The book's preparation shown by ensureJobId no longer stands once it returns.
                    if (_narrationStatus.value is NarrationStatus.PreparingFirst) _narrationStatus.value = statusBefore
                } ?: run {
                    _bgBookGenState.value = BgBookGenState.Error("Не удалось получить jobId")
                    return@launch
                }

                var needsBalance = false
                // Pages are handled in order, and each resolved text is sent for synthesis with a
                // 200 ms pause between sends.
                for (i in 0 until total) {
                    if (!isActive) break
                    // A failed page resolves to "" and is skipped; a balance error stops the loop.
                    val text = try {
                        resolvePage(i)
                    } catch (e: InsufficientBalanceException) {
                        needsBalance = true
                        break
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.w(TAG, "bgGen page[$i] error: ${e.message}")
                        ""
                    }
                    // Blank pages, such as image-only pages whose OCR gave nothing, are counted
                    // but not sent.
                    if (text.isNotBlank()) {
                        try {
                            prefetchPage(key, jobId, i, text, provider)
                            delay(200) // не перегружаем сервер
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: InsufficientBalanceException) {
                            needsBalance = true
                            break
                        } catch (e: Exception) {
                            Log.w(TAG, "bgGen prefetch[$i] error: ${e.message}")
                        }
                    }
                    // Progress counts pages handled, skipped ones included: after index 4 it shows
                    // 5 of total.
                    _bgBookGenState.value = BgBookGenState.Running(i + 1, total)
                }

                // As in the book reader, the narration's status is left alone, so Play still starts.
                _bgBookGenState.value = if (needsBalance) {
                    BgBookGenState.Error("Недостаточно средств на балансе")
                } else BgBookGenState.Done
            } catch (e: CancellationException) {
                // Cancellation resets the state to Idle and is rethrown.
                _bgBookGenState.value = BgBookGenState.Idle
                throw e
            } catch (e: InsufficientBalanceException) {
                _bgBookGenState.value = BgBookGenState.Error("Недостаточно средств на балансе")
            } catch (e: Exception) {
                Log.e(TAG, "startBackgroundBookGeneration error", e)
                _bgBookGenState.value = BgBookGenState.Error(e.message ?: "Неизвестная ошибка")
            }
        }
    }

    /**
     * Posts the page text with the current voice, provider and language and a neutral emotion;
     * only HTTP 402 becomes an exception, and other status codes are ignored.
     */
    private suspend fun prefetchPage(accessToken: String, jobId: String, page: Int, text: String, provider: String) =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("text", text)
                put("voiceId", _currentVoiceId.value)
                put("provider", provider)
                put("emotion", "neutral")
                put("language", _readingLanguage.value.code)
            }.toString()
            val request = Request.Builder()
                .url("${AiServerRepository.BASE_URL}/api/stream/$jobId/$page/prefetch")
                .header("Authorization", "Bearer $accessToken")
                .header("Content-Type", "application/json")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            // use closes the response body once the code has been read.
            httpClient.newCall(request).execute().use { resp ->
                if (resp.code == 402) throw InsufficientBalanceException("Недостаточно средств на балансе")
            }
        }

    fun cancelBackgroundBookGeneration() {
        bgBookGenJob?.cancel()
        // Set to Idle here as well, since the cancelled job's own handler runs later.
        _bgBookGenState.value = BgBookGenState.Idle
    }

    /**
     * Saves the position and stops every job and engine; unlike stopNarration, the device engine
     * is shut down. An error while closing the document is ignored.
     */
    override fun onCleared() {
        super.onCleared()
        saveReadingPosition()
        startNarrationJob?.cancel()
        paraUpdateJob?.cancel()
        localStateJob?.cancel()
        bgBookGenJob?.cancel()
        audioPlayer?.release()
        localTtsService?.shutdown()
        runCatching { source?.close() }
        source = null
    }

    /**
     * The OCR render width in pixels and the JPEG quality used by ocrPage.
     */
    private companion object {
        const val OCR_WIDTH_PX = 1600
        const val OCR_JPEG_QUALITY = 85
    }
}

/**
 * Text layer of a PDF page made readable aloud: words hyphenated across a line break are joined,
 * lines of a paragraph run on, blank-line paragraph breaks stay, and lines that hold only a page
 * number are dropped.
 */
internal fun cleanPageText(raw: String): String {
    // Line ends are unified, soft hyphens removed, a hyphen at a line end is joined when the next
    // line starts lower-case, runs of spaces, tabs and no-break spaces collapse, and lines of one
    // to four digits are dropped. Example: "nar-\nration" becomes "narration", while "Jean-\nPaul"
    // keeps its hyphen.
    val lines = raw
        .replace("\r\n", "\n").replace('\r', '\n')
        .replace("\u00AD", "")
        .replace(Regex("(\\p{L})-\\n\\s*(\\p{Ll})"), "$1$2")
        .lines()
        .map { it.replace(Regex("[ \\t\\u00A0]+"), " ").trim() }
        .filterNot { it.matches(Regex("\\d{1,4}")) }
    val paragraphs = mutableListOf<String>()
    val current = StringBuilder()
    // Empty lines close a paragraph, and other lines join with one space. Example: the lines "A",
    // "b", "", "", "C" give "A b\n\nC", since repeated empty lines add no empty paragraph.
    for (line in lines) {
        if (line.isEmpty()) {
            if (current.isNotEmpty()) paragraphs += current.toString()
            current.clear()
        } else {
            if (current.isNotEmpty()) current.append(' ')
            current.append(line)
        }
    }
    // Flushes the last paragraph, which has no empty line after it.
    if (current.isNotEmpty()) paragraphs += current.toString()
    return paragraphs.joinToString("\n\n")
}
