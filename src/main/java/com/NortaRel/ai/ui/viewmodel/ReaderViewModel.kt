/*
 * Holds the reader screen's state for one book and drives its narration, either through the
 * on-device TTS service or through server audio played by AudioPlayer. loadBook fills the book
 * flows and the paragraph list that every other path indexes by position. startNarration then
 * chooses local speech or, with a token and a cloud provider, gets a server job id through
 * ensureJobId, normalizes the first five paragraphs, binds PlaybackService and starts the player,
 * while a coroutine normalizes later paragraphs in blocks of 20. normalizedMap is shared by that
 * coroutine and the player's text callbacks, and is reloaded from MarkupRepository for each
 * reading language. Provider, voice and language settings live in SharedPreferences and empty
 * currentJobId, so the next start asks for a new job; a separate background generation asks the
 * server to prefetch audio for every paragraph and reports progress in bgBookGenState.
 */
package com.NortaRel.ai.ui.viewmodel

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.res.Resources
import android.os.IBinder
import android.util.Log
import android.util.TypedValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.NortaRel.ai.PlaybackService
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
import com.NortaRel.ai.data.repository.BookRepository
import com.NortaRel.ai.data.repository.CloudBookRegistrationData
import com.NortaRel.ai.data.repository.InsufficientBalanceException
import com.NortaRel.ai.data.repository.LocalDeviceTtsService
import com.NortaRel.ai.data.repository.MarkupRepository
import com.NortaRel.ai.data.repository.PlaybackState
import com.NortaRel.ai.data.repository.createAudioJob
import com.NortaRel.ai.data.repository.estimate
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ReaderViewModel(
    private val context: Context,
    private val bookPath: String,
    private val authRepository: AuthRepository
) : ViewModel() {

    internal val TAG = "ReaderViewModel"

    // Service binding
    private var playbackService: PlaybackService? = null
    /**
     * Set before bindService is called, so bindPlaybackService treats a binding still on its way
     * as bound even before onServiceConnected fills playbackService; unbindPlaybackService clears
     * both fields together.
     */
    private var serviceConnection: ServiceConnection? = null

    // Book content
    private val _bookContent = MutableStateFlow("")
    val bookContent: StateFlow<String> = _bookContent
    /**
     * Placeholder shown until loadBook replaces it with the book's title or with the error title.
     */
    private val _bookTitle = MutableStateFlow("Загрузка...")
    val bookTitle: StateFlow<String> = _bookTitle
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading
    private val _fontSize = MutableStateFlow(18f)
    val fontSize: StateFlow<Float> = _fontSize
    private val _chapters = MutableStateFlow<List<BookChapter>>(emptyList())
    val chapters: StateFlow<List<BookChapter>> = _chapters
    private val _bookMeta = MutableStateFlow<BookMeta?>(null)
    val bookMeta: StateFlow<BookMeta?> = _bookMeta

    // Paragraph data — все абзацы загружены (для BG нормализации)
    private var allParagraphs: List<String> = emptyList()
    /**
     * Normalized text by paragraph index. It is filled from the persisted map for the reading
     * language, from first-fragment normalization and from the background coroutine on
     * Dispatchers.IO, and read by the player's callbacks; a missing or blank entry means the raw
     * paragraph is spoken instead.
     */
    private val normalizedMap = java.util.concurrent.ConcurrentHashMap<Int, String>()

    // Display paragraphs — полный список абзацев книги для UI
    private val _displayParagraphs = MutableStateFlow<List<String>>(emptyList())
    /**
     * Same list as allParagraphs, published for the UI once loadBook has built it.
     */
    val displayParagraphs: StateFlow<List<String>> = _displayParagraphs

    // Cloud narration state
    internal var currentJobId: String = ""
    /**
     * Book id on the server; ensureJobId sets it from cloudSyncManager and empties it before a
     * re-registration retry.
     */
    private var serverBookId: String = ""

    /**
     * The registration fields are filled by loadBook and packed by currentCloudRegistrationData
     * whenever the book must be registered or checked on the server.
     */
    private var registrationTitle: String = ""
    private var registrationAuthor: String = ""
    private var registrationLanguage: String = "ru"
    private var registrationFileHash: String? = null
    private var registrationFileSizeBytes: Long = 0
    /**
     * One entry per chapter: title, first paragraph index and last paragraph index, both
     * inclusive.
     */
    private var registrationChapters: List<Triple<String, Int, Int>> = emptyList()
    private var registrationTotalParagraphs: Int = 0

    private val cloudSyncManager = BookCloudSyncManager(context, authRepository)
    private var startNarrationJob: Job? = null
    private var bgNormalizeJob: Job? = null
    private var paraUpdateJob: Job? = null
    /**
     * First paragraph the background normalization has not covered yet; startNarration sets it
     * five past the start paragraph and the loop moves it on in blocks of 20.
     */
    private var nextBgIndex = 0

    /**
     * Written by the narration paths, the player collector, togglePlayPause and the background
     * coroutines; the UI reads the public view.
     */
    internal val _narrationStatus = MutableStateFlow<NarrationStatus>(NarrationStatus.Idle)
    val narrationStatus: StateFlow<NarrationStatus> = _narrationStatus
    internal val _currentParagraphIndex = MutableStateFlow(0)
    val currentParagraphIndex: StateFlow<Int> = _currentParagraphIndex
    /**
     * Last state collected from AudioPlayer. togglePlayPause and pauseNarration choose pause or
     * resume from its isPlaying, and stopNarration clears its playing and loading flags.
     */
    internal val _playbackState = MutableStateFlow(PlaybackState())
    val playbackState: StateFlow<PlaybackState> = _playbackState

    /**
     * Default voice id; the init block and the ELEVEN_LABS branch of setTtsProvider fall back to
     * the same id.
     */
    private var currentVoiceId: String = "ZthjuvLPty3kTMaNKVKb" // Peter (ElevenLabs default)
    private var currentVoiceName: String = ""

    /**
     * Reads the saved voice and maps a few stored ids and names to their current values; the
     * mapped values are kept in memory here and not written back to the prefs.
     */
    init {
        // Загружаем сохранённый голос при старте
        val prefs = context.getSharedPreferences("voice_prefs", Context.MODE_PRIVATE)
        val savedId = prefs.getString("selected_voice_id", "ZthjuvLPty3kTMaNKVKb") ?: "ZthjuvLPty3kTMaNKVKb"
        // Миграция старых идентификаторов и имён голосов
        currentVoiceId = when (savedId) {
            "filipp"             -> "ermil"
            "SSfU0eLfP3qeuR4j2bwD" -> "ZthjuvLPty3kTMaNKVKb"
            else                 -> savedId
        }
        val savedName = prefs.getString("selected_voice_name", "") ?: ""
        currentVoiceName = when (savedName) {
            "Default Voice"      -> "Peter"
            "Filipp"             -> "Ermil"
            else                 -> savedName
        }
    }

    /**
     * Server audio player. startPlayer, startLocalNarration and stopNarration release the previous
     * instance before replacing or dropping it.
     */
    private var audioPlayer: AudioPlayer? = null
    /**
     * Used by startBackgroundBookGeneration for the per-paragraph prefetch POSTs; each call may
     * wait up to 30 s to connect and 30 s between reads.
     */
    internal val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // Настройки
    private val _normProvider = MutableStateFlow(NormalizationProvider.valueOf(
        context.getSharedPreferences("tts_prefs", Context.MODE_PRIVATE)
            .getString("norm_provider", "OPEN_AI") ?: "OPEN_AI"))
    /**
     * Matches the stored choice except during local narration, where startLocalNarration sets OFF
     * without saving and restoreSavedNormProvider later puts the stored value back. valueOf throws
     * for a stored name that is not a constant of the enum.
     */
    val normProvider: StateFlow<NormalizationProvider> = _normProvider

    private val _readingLanguage = MutableStateFlow(
        ReadingLanguages.fromCode(
            context.getSharedPreferences("tts_prefs", Context.MODE_PRIVATE)
                .getString("reading_language_code", "ru") ?: "ru"
        )
    )
    /**
     * Restored from the saved language code, "ru" when none is stored.
     */
    val readingLanguage: StateFlow<ReadingLanguage> = _readingLanguage

    /**
     * Declared after the other settings flows; loadInitialTtsProvider reads the login state from
     * authRepository, a constructor property that is already set.
     */
    private val _ttsProvider = MutableStateFlow<TtsProvider>(loadInitialTtsProvider())
    val ttsProvider: StateFlow<TtsProvider> = _ttsProvider

    /**
     * Created lazily by startLocalNarration and dropped by startPlayer; whether it exists tells
     * togglePlayPause and seekTo which engine to drive.
     */
    private var localTtsService: LocalDeviceTtsService? = null

    // Кэш аудио
    val cachedAudioSet = mutableSetOf<Int>() // indices of cached paragraphs

    /**
     * Only updateCurrentVoiceName writes this.
     */
    private val _currentVoiceDisplayName = MutableStateFlow("")
    val currentVoiceDisplayName: StateFlow<String> = _currentVoiceDisplayName

    private val _isCurrentVoiceInMyVoices = MutableStateFlow(false)
    val isCurrentVoiceInMyVoices: StateFlow<Boolean> = _isCurrentVoiceInMyVoices

    private val _isAddingVoice = MutableStateFlow(false)
    val isAddingVoice: StateFlow<Boolean> = _isAddingVoice

    // ── Фоновая генерация текущей книги ──────────────────────────────────────
    private val _bgBookGenState = MutableStateFlow<BgBookGenState>(BgBookGenState.Idle)
    /**
     * Idle, Running(done, total), Done or Error; only the background book generation and its
     * cancel/reset calls change it.
     */
    val bgBookGenState: StateFlow<BgBookGenState> = _bgBookGenState
    private var bgBookGenJob: Job? = null

    // ── Навигация к абзацу ───────────────────────────────────────────────────
    private val _navigateToParagraph = MutableStateFlow(-1)
    /**
     * -1 means no pending jump. navigateTo sets an index, and the screen calls consumeNavigation
     * after scrolling, so the same index can be requested again.
     */
    val navigateToParagraph: StateFlow<Int> = _navigateToParagraph

    // ── Service binding helpers ───────────────────────────────────────────────

    private fun bindPlaybackService() {
        // Returns early while a binding stands or is still on its way, so none is left unbound.
        if (playbackService != null || serviceConnection != null) return // уже привязан
        // The notification buttons are wired to this ViewModel once the binding arrives. Pause and
        // resume both call togglePlayPause, which picks the action from the current playback state
        // rather than from the button pressed.
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                // The binder is cast to PlaybackService.LocalBinder; any other binder type would
                // throw ClassCastException here.
                playbackService = (binder as PlaybackService.LocalBinder).service
                // Подключаем кнопки медиа-уведомления к ReaderViewModel
                playbackService?.onPause  = { togglePlayPause() }
                playbackService?.onResume = { togglePlayPause() }
                playbackService?.onStop   = { stopNarration() }
            }
            // Only the service reference is dropped; serviceConnection stays set, so
            // bindPlaybackService does not bind again until unbindPlaybackService has run.
            override fun onServiceDisconnected(name: ComponentName) {
                playbackService = null
            }
        }
        serviceConnection = connection
        val startIntent = PlaybackService.startIntent(context)
        // The service is started as well as bound so it keeps running apart from the binding;
        // stopPlaybackService therefore both unbinds and stops it.
        context.startService(startIntent)
        context.bindService(startIntent, connection, Context.BIND_AUTO_CREATE)
    }

    private fun unbindPlaybackService() {
        // unbindService throws for a connection that is no longer registered; that and any other
        // exception is swallowed so the two fields are still cleared.
        serviceConnection?.let { connection ->
            try { context.unbindService(connection) } catch (_: Exception) {}
        }
        serviceConnection = null
        playbackService = null
    }

    /**
     * Unbinds first, then sends the stop intent, so the service loses its bound client before it
     * is told to stop.
     */
    internal fun stopPlaybackService() {
        unbindPlaybackService()
        context.stopService(PlaybackService.stopIntent(context))
    }

    /**
     * Does nothing while the service is not connected; the title comes from _bookTitle at the
     * moment of the call.
     */
    internal fun syncServiceNotification(isPlaying: Boolean) {
        playbackService?.updateNotification(isPlaying, bookTitle = _bookTitle.value)
    }

    /**
     * Updates the flow and the stored value together, so restoreSavedNormProvider returns this
     * choice on the next server start.
     */
    fun setNormProvider(p: NormalizationProvider) {
        _normProvider.value = p
        context.getSharedPreferences("tts_prefs", Context.MODE_PRIVATE)
            .edit().putString("norm_provider", p.name).apply()
    }

    /**
     * Local narration turns normalization off for its own run; a server call takes the user's
     * saved choice again.
     */
    private fun restoreSavedNormProvider(): NormalizationProvider =
        NormalizationProvider.valueOf(context.getSharedPreferences("tts_prefs", Context.MODE_PRIVATE)
            .getString("norm_provider", "OPEN_AI") ?: "OPEN_AI").also { _normProvider.value = it }

    /**
     * A language with the same code returns at once. Otherwise background normalization stops,
     * in-memory normalized text and the job id are discarded, and the persisted map for the new
     * language, if any, is loaded. A player that is already running is not stopped here.
     */
    fun setReadingLanguage(lang: ReadingLanguage) {
        if (lang.code == _readingLanguage.value.code) return
        _readingLanguage.value = lang
        context.getSharedPreferences("tts_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("reading_language_code", lang.code)
            .apply()

        // Нормализация/job зависят от языка. Сбрасываем текущее состояние,
        // чтобы следующий запуск сам подготовил текст и аудио на новом языке.
        bgNormalizeJob?.cancel()
        normalizedMap.clear()
        nextBgIndex = 0
        currentJobId = ""
        audioPlayer?.resetProviderErrors()

        val persisted = MarkupRepository.loadNormalizedMap(context, bookPath, lang)
        if (persisted != null) normalizedMap.putAll(persisted)
    }

    /**
     * fromStoredName maps the stored name and the login state to a provider; a LOCAL_DEVICE result
     * is written back so the stored value matches the restored one.
     */
    private fun loadInitialTtsProvider(): TtsProvider {
        val prefs = context.getSharedPreferences("tts_prefs", Context.MODE_PRIVATE)
        val restored = TtsProvider.fromStoredName(
            prefs.getString("tts_provider", TtsProvider.LOCAL_DEVICE.name),
            isLoggedIn = authRepository.isLoggedIn
        )
        if (restored == TtsProvider.LOCAL_DEVICE) {
            prefs.edit().putString("tts_provider", restored.name).apply()
        }
        return restored
    }

    /**
     * A cloud provider without login only sets AuthRequired and changes nothing else. Otherwise
     * the provider is saved, the voice is made valid for it, and running narration is stopped so
     * the next start builds a new job.
     */
    fun setTtsProvider(p: TtsProvider) {
        if (p.isCloud && !authRepository.isLoggedIn) {
            _narrationStatus.value = NarrationStatus.AuthRequired
            return
        }
        val previous = _ttsProvider.value
        _ttsProvider.value = p
        context.getSharedPreferences("tts_prefs", Context.MODE_PRIVATE)
            .edit().putString("tts_provider", p.name).apply()
        // The device profile's id and name replace the current voice in memory and in the prefs.
        if (p == TtsProvider.LOCAL_DEVICE) {
            currentVoiceId = DefaultVoices.LOCAL_DEVICE_PROFILE.voiceId
            currentVoiceName = DefaultVoices.LOCAL_DEVICE_PROFILE.name
            context.getSharedPreferences("voice_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("selected_voice_id", currentVoiceId)
                .putString("selected_voice_name", currentVoiceName)
                .apply()
        } else {
            // A voice that is not in the SpeechKit list is replaced by "ermil" and saved with the
            // name "Ermil".
            if (p == TtsProvider.SPEECH_KIT) {
                val allowed = DefaultVoices.SPEECHKIT_VOICES.map { it.voiceId }
                if (currentVoiceId !in allowed) {
                    currentVoiceId = "ermil"
                    context.getSharedPreferences("voice_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putString("selected_voice_id", currentVoiceId)
                        .putString("selected_voice_name", "Ermil")
                        .apply()
                }
            }
            if (p == TtsProvider.ELEVEN_LABS) {
                // Если текущий голос из списка SpeechKit или устройства — переключаем на Peter
                val speechKitIds = DefaultVoices.SPEECHKIT_VOICES.map { it.voiceId }
                // A SpeechKit or device voice is not valid for ELEVEN_LABS, so it is reset to the
                // default id that the init block also uses.
                if (currentVoiceId in speechKitIds || previous == TtsProvider.LOCAL_DEVICE) {
                    currentVoiceId = "ZthjuvLPty3kTMaNKVKb"
                    context.getSharedPreferences("voice_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putString("selected_voice_id", currentVoiceId)
                        .putString("selected_voice_name", "Peter")
                        .apply()
                }
            }
        }
        // SpeechKit keeps "original", "ru" and "en"; any other language is switched to Russian
        // through setReadingLanguage, which also resets normalization.
        if (p == TtsProvider.SPEECH_KIT) {
            val currentLanguage = _readingLanguage.value
            if (currentLanguage.code != "original" && currentLanguage.code != "ru" && currentLanguage.code != "en") {
                setReadingLanguage(ReadingLanguages.RUSSIAN)
            }
        }
        // Emptied after the possible language change, so the next ensureJobId creates a job for
        // the new provider and voice.
        currentJobId = ""
        audioPlayer?.resetProviderErrors()
        // Cancels any start in progress and releases both engines, so the new provider takes
        // effect on the next start.
        stopNarration()
    }

    /**
     * Runs after all property initializers above, so the flows loadBook writes already exist.
     */
    init { loadBook() }

    /**
     * Fills the book flows, the paragraph list, the registration fields and the persisted
     * normalized text; _isLoading is true for the whole run and reset in finally even on failure.
     */
    private fun loadBook() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val result = BookRepository.loadBook(context.applicationContext, bookPath)
                _bookTitle.value = result.title
                _bookContent.value = result.content
                _chapters.value = result.chapters
                _bookMeta.value = result.meta

                // allParagraphs — полный список (для BG нормализации)
                allParagraphs = result.paragraphs.ifEmpty {
                    result.content.split("\n\n").map { it.trim() }.filter { it.isNotEmpty() }
                }
                _displayParagraphs.value = allParagraphs

                registrationTitle = result.title
                registrationAuthor = result.meta?.author.orEmpty()
                registrationLanguage = result.meta?.language ?: "ru"
                registrationFileHash = BookCloudSyncManager.computeFileHash(context, bookPath)
                registrationFileSizeBytes = File(bookPath).length()
                // Each chapter ends one paragraph before the next chapter starts, the last at the
                // final paragraph. For example chapters at 0 and 40 in a 100-paragraph book give
                // (0, 39) and (40, 99).
                registrationChapters = result.chapters.mapIndexed { index, chapter ->
                    val endParagraph = if (index + 1 < result.chapters.size) {
                        result.chapters[index + 1].paragraphIndex - 1
                    } else {
                        allParagraphs.lastIndex
                    }
                    Triple(chapter.title, chapter.paragraphIndex, endParagraph)
                }
                registrationTotalParagraphs = allParagraphs.size

                // Loaded for the language current at load time; setReadingLanguage reloads it when
                // the language changes later.
                val persistedNormalizedMap = MarkupRepository.loadNormalizedMap(
                    context,
                    bookPath,
                    _readingLanguage.value
                )
                if (persistedNormalizedMap != null) {
                    normalizedMap.putAll(persistedNormalizedMap)
                }

                Log.d(TAG, "Loaded ${allParagraphs.size} paragraphs, bookId=$serverBookId")
            } catch (e: Exception) {
                // The error text takes the place of the content; fields assigned before the
                // failure keep their new values.
                _bookContent.value = "Ошибка загрузки: ${e.message}"
                _bookTitle.value = "Ошибка"
            } finally { _isLoading.value = false }
        }
    }

    /**
     * Returns a server job id for the given voice, provider and language, or null. The book is
     * first made ready through cloudSyncManager, then AiServerRepository.createAudioJob is called
     * on Dispatchers.IO.
     */
    private suspend fun ensureJobId(
        accessToken: String,
        retryRegister: Boolean = true,
        voiceId: String = currentVoiceId,
        ttsProvider: TtsProvider = _ttsProvider.value,
        readingLanguage: ReadingLanguage = _readingLanguage.value
    ): String? {
        // A job id is reused until a voice, provider or language change clears it. A job for
        // other settings (background generation) is neither taken from nor kept in currentJobId.
        val isCurrent = voiceId == currentVoiceId && ttsProvider == _ttsProvider.value &&
            readingLanguage.code == _readingLanguage.value.code
        // Only a request for the current settings may reuse the cached id.
        if (isCurrent && currentJobId.isNotEmpty()) return currentJobId

        // Status updates from the sync manager are shown as PreparingFirst messages; a null result
        // means the book could not be prepared, and the caller gets null.
        val bookId = cloudSyncManager.ensureBookReady(currentCloudRegistrationData()) { status ->
            _narrationStatus.value = NarrationStatus.PreparingFirst(status.toNarrationMessage())
        } ?: return null
        serverBookId = bookId.serverBookId

        return withContext(Dispatchers.IO) {
            try {
                // A provider without a server id yields null without a request.
                val provider = ttsProvider.serverProviderId() ?: return@withContext null
                Log.d(TAG, "ensureJobId sending: serverBookId=$serverBookId voiceId=$voiceId")
                val result = AiServerRepository.createAudioJob(
                    accessToken = accessToken,
                    bookId = serverBookId,
                    voiceId = voiceId,
                    provider = provider,
                    language = readingLanguage.code
                )
                val id = result.jobId
                if (!id.isNullOrBlank()) {
                    // The new id is cached only for the current settings, so background generation
                    // for another voice leaves the reader's job alone.
                    if (isCurrent) currentJobId = id
                    Log.d(TAG, "Got jobId: $id")
                    return@withContext id
                }

                // These two codes mean the cached server book id is not usable: the cached id for
                // this file hash is dropped and the whole flow runs once more with retryRegister
                // false, so there is at most one retry.
                if (retryRegister && result.errorCode in setOf("BookNotRegistered", "BookAccessDenied")) {
                    Log.w(
                        TAG,
                        "ensureJobId retry after ${result.errorCode}; serverBookId=$serverBookId"
                    )
                    cloudSyncManager.clearCachedServerBookId(registrationFileHash)
                    serverBookId = ""
                    currentJobId = ""
                    // Recursing runs ensureBookReady again, which now has to register the book
                    // afresh.
                    return@withContext ensureJobId(accessToken, false, voiceId, ttsProvider, readingLanguage)
                }

                // Reached only when retryRegister is false, so a denial on the retry becomes a
                // visible error that startNarration then keeps.
                if (result.errorCode == "BookAccessDenied") {
                    _narrationStatus.value = NarrationStatus.Error("Нет доступа к зарегистрированной книге")
                }

                null
            } catch (e: Exception) {
                Log.e(TAG, "ensureJobId error", e); null
            }
        }
    }

    /**
     * Blank title and language fall back to the displayed title and "ru", so a registration is
     * never sent with those two fields empty.
     */
    private fun currentCloudRegistrationData(): CloudBookRegistrationData {
        return CloudBookRegistrationData(
            localPath = bookPath,
            title = registrationTitle.ifBlank { _bookTitle.value },
            author = registrationAuthor,
            language = registrationLanguage.ifBlank { "ru" },
            fileHash = registrationFileHash,
            fileSizeBytes = registrationFileSizeBytes,
            chapters = registrationChapters,
            totalParagraphs = registrationTotalParagraphs
        )
    }

    /**
     * Turns a sync status into the Russian text shown while the first fragment is prepared.
     */
    private fun BookCloudSyncStatus.toNarrationMessage(): String = when (this) {
        BookCloudSyncStatus.LOCAL_ONLY -> "Подготовка книги..."
        BookCloudSyncStatus.CHECKING -> "Проверка книги..."
        BookCloudSyncStatus.REGISTERING -> "Регистрация книги..."
        BookCloudSyncStatus.UPLOADING -> "Отправка книги..."
        BookCloudSyncStatus.READY -> "Создание озвучки..."
        BookCloudSyncStatus.FAILED -> "Не удалось подготовить книгу"
    }

    /** Основной вход: старт воспроизведения с нужной нормализацией */
    fun startNarration(fromParagraphIndex: Int) {
        // A second call while a start is still preparing is ignored; the start itself cancels
        // background normalization, which is restarted from the new position once playback begins.
        if (startNarrationJob?.isActive == true) return
        bgNormalizeJob?.cancel()
        startNarrationJob = viewModelScope.launch {
            _narrationStatus.value = NarrationStatus.PreparingFirst("Подготовка текста...")
            try {
                // Also undoes the OFF that a previous local narration put into _normProvider.
                val np     = restoreSavedNormProvider()
                val key    = authRepository.accessToken
                // Without an access token narration falls back to the device engine even when a
                // cloud provider is selected.
                if (_ttsProvider.value == TtsProvider.LOCAL_DEVICE || key == null) {
                    startLocalNarration(fromParagraphIndex)
                    return@launch
                }

                _narrationStatus.value = NarrationStatus.PreparingFirst("Подключение к серверу...")
                val jobId = ensureJobId(key)
                if (jobId == null) {
                    Log.w(TAG, "jobId unavailable; cloud narration is not started")
                    // An error already set by ensureJobId, such as a denied book, is kept instead
                    // of the generic message.
                    if (_narrationStatus.value !is NarrationStatus.Error) {
                        _narrationStatus.value = NarrationStatus.Error("Не удалось создать задание озвучки")
                    }
                    return@launch
                }

                // Нормализуем первый фрагмент (5 абзацев) только если нормализация включена
                if (np != NormalizationProvider.OFF) {
                    // Up to five paragraphs from the start that lack normalized text; for start 10
                    // in a 12-paragraph book that is 10 and 11, and none when both are already
                    // cached.
                    val needed = (fromParagraphIndex until minOf(fromParagraphIndex + 5, allParagraphs.size))
                        .filter { normalizedMap[it].isNullOrBlank() }
                    if (needed.isNotEmpty()) {
                        _narrationStatus.value = NarrationStatus.PreparingFirst("Нормализация текста...")
                        val result = MarkupRepository.normalizeFirstFragment(
                            context = context,
                            accessToken = key,
                            provider = np,
                            bookPath = bookPath,
                            paragraphs = allParagraphs,
                            startIndex = fromParagraphIndex,
                            readingLanguage = _readingLanguage.value,
                            bookLanguage = _bookMeta.value?.language
                        )
                        // The result is taken to begin at fromParagraphIndex, so its i-th entry
                        // belongs to paragraph fromParagraphIndex + i.
                        result.forEachIndexed { i, s -> normalizedMap[fromParagraphIndex + i] = s }
                    }
                }

                // Биндим Service и стартуем плеер
                bindPlaybackService()
                // The player starts once the first fragment is ready; later paragraphs wait in
                // awaitNormalizedText for the background coroutine started below.
                startPlayer(fromParagraphIndex, key, jobId)

                // Запускаем BG нормализацию следующих страниц (только если нужна)
                nextBgIndex = fromParagraphIndex + 5
                // With normalization OFF no background work runs and the player speaks raw text.
                if (np != NormalizationProvider.OFF) {
                    startBackgroundNormalization(key, np, _readingLanguage.value)
                }

            } catch (e: InsufficientBalanceException) {
                // Only a balance error raised in this coroutine arrives here; a background
                // normalization failure reports its own status.
                _narrationStatus.value = NarrationStatus.InsufficientBalance
            } catch (e: Exception) {
                Log.e(TAG, "startNarration error", e)
                _narrationStatus.value = NarrationStatus.Error("Ошибка: ${e.message}")
            }
        }
    }

    /**
     * Drops the server player, its collector and the playback service before speaking, so only the
     * device engine plays.
     */
    private fun startLocalNarration(fromParagraphIndex: Int) {
        audioPlayer?.release()
        audioPlayer = null
        paraUpdateJob?.cancel()
        stopPlaybackService()

        // The service is created once and kept; runLocalTtsService is launched in viewModelScope
        // alongside it, receiving this ViewModel.
        val service = localTtsService ?: LocalDeviceTtsService(context).also { created ->
            localTtsService = created
            viewModelScope.launch { created.runLocalTtsService(this@ReaderViewModel) }
        }

        // Локальная озвучка играет исходный текст книги без нормализации.
        _normProvider.value = NormalizationProvider.OFF
        // The device engine speaks raw paragraphs with the current voice id as the preferred
        // voice.
        service.speak(
            paragraphs = allParagraphs,
            fromIndex = fromParagraphIndex,
            language = _readingLanguage.value,
            preferredVoiceId = currentVoiceId
        )
    }

    /**
     * Replaces any player and device engine with a new AudioPlayer for the current provider, voice
     * and language, starts the state collector and then calls prepare from fromIndex.
     */
    private fun startPlayer(
        fromIndex: Int,
        accessToken: String,
        jobId: String?
    ) {
        audioPlayer?.release()
        // The device engine is shut down and dropped, so togglePlayPause and seekTo go to the new
        // player from now on.
        localTtsService?.shutdown()
        localTtsService = null
        paraUpdateJob?.cancel()
        // A null or empty jobId leaves the player's jobId as AudioPlayer sets it itself.
        audioPlayer = AudioPlayer(context, accessToken, _ttsProvider.value).apply {
            currentVoiceId = this@ReaderViewModel.currentVoiceId
            voiceName = this@ReaderViewModel.currentVoiceName
            readingLanguageCode = _readingLanguage.value.code
            // Передаём jobId, если он есть
            if (!jobId.isNullOrEmpty()) this.jobId = jobId
        }

        // Единый коллектор состояния:
        // 1. Обновляет _playbackState для UI (play/pause-кнопки)
        // 2. Синхронизирует PlaybackService через syncServiceNotification()
        paraUpdateJob = viewModelScope.launch {
            // Reads audioPlayer when the coroutine starts, after the assignment above; the
            // collector is cancelled before each replacement.
            audioPlayer!!.state.collect { incomingState ->
                // PlaybackState carries no title; the notification takes it from _bookTitle.

                // Обновляем UI-состояние
                val wasPlaying = _playbackState.value.isPlaying
                // The previous values are read before the new state is stored, so the notification
                // is updated only when play state or paragraph actually change.
                val wasPara    = _playbackState.value.currentIndex
                _playbackState.value = incomingState
                _currentParagraphIndex.value = incomingState.currentIndex
                // Paragraphs seen playing or loading have server audio (as PlayerStateCollector records).
                if (incomingState.isPlaying || incomingState.isLoading) cachedAudioSet.add(incomingState.currentIndex)

                // Синхронизируем уведомление только при реальном изменении
                if (incomingState.isPlaying != wasPlaying || incomingState.currentIndex != wasPara) {
                    // A new paragraph updates the notification even when play state did not
                    // change.
                    syncServiceNotification(incomingState.isPlaying)
                }
                // Playing turns into Paused only from Playing, so a PreparingFirst, Error or Idle
                // status set elsewhere is not overwritten while the player is not playing.
                if (incomingState.isPlaying) {
                    _narrationStatus.value = NarrationStatus.Playing
                } else if (_narrationStatus.value == NarrationStatus.Playing) {
                    _narrationStatus.value = NarrationStatus.Paused
                }
            }
        }

        // Provider:
        // - если нормализация OFF — всегда даём сырой абзац, в том числе первый;
        // - если нормализация ON — дополнительно делаем небольшой grace-wait,
        //   чтобы стартовые чанки могли попасть в озвучку уже нормализованными.
        audioPlayer!!.prepare(
            paragraphs = allParagraphs,
            getNormalizedText = { i -> normalizedMap[i] ?: allParagraphs.getOrNull(i) },
            startIndex = fromIndex,
            awaitNormalizedText = { i ->
                if (_normProvider.value == NormalizationProvider.OFF) {
                    allParagraphs.getOrNull(i)
                } else {
                    // Waits up to 100 polls of 300 ms, about 30 s, for the background coroutine to
                    // fill the entry, then falls back to the raw paragraph; an index past the end
                    // gives null.
                    var attempts = 0
                    while (normalizedMap[i].isNullOrBlank() && attempts < 100) { // max 30 sec
                        delay(300)
                        attempts++
                    }
                    normalizedMap[i]?.takeIf { it.isNotBlank() } ?: allParagraphs.getOrNull(i)
                }
            }
        )
    }

    /**
     * Normalizes from nextBgIndex to the end of the book in blocks of 20 on Dispatchers.IO,
     * skipping blocks that are already fully cached. startNarration passes the current reading
     * language rather than the Russian default.
     */
    private fun startBackgroundNormalization(
        accessToken: String,
        provider: NormalizationProvider,
        readingLanguage: ReadingLanguage = ReadingLanguages.RUSSIAN
    ) {
        // bgNormalizeJob is overwritten without cancelling an older job here; startNarration and
        // setReadingLanguage cancel it before a new start.
        bgNormalizeJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // nextBgIndex is read again on each pass, so the loop ends once a block moves it
                // to or past the paragraph count.
                while (nextBgIndex < allParagraphs.size) {
                    try {
                        val from = nextBgIndex
                        val to = minOf(from + 20, allParagraphs.size)
                        // A block whose paragraphs all have text is skipped without a request; for
                        // example after a persisted map was loaded.
                        val allCached = (from until to).all { !normalizedMap[it].isNullOrBlank() }
                        if (allCached) {
                            nextBgIndex = to
                            continue
                        }
                        val result = MarkupRepository.normalizeFragment(
                            accessToken = accessToken,
                            provider = provider,
                            paragraphs = allParagraphs,
                            startIndex = from,
                            readingLanguage = readingLanguage,
                            bookLanguage = _bookMeta.value?.language
                        )
                        result.forEachIndexed { i, s -> normalizedMap[from + i] = s }
                        // The index moves by 20 whatever the result length; for a block 80..99 it
                        // becomes 100.
                        nextBgIndex = from + 20

                        // Инкрементально сохраняем нормализацию каждые 100 абзацев
                        if (nextBgIndex / 100 != from / 100 || nextBgIndex >= allParagraphs.size) {
                            // Saved when the index crosses a multiple of 100 or reaches the end:
                            // from 80 to 100 gives 1 versus 0 and saves, from 100 to 120 gives 1
                            // versus 1 and does not.
                            MarkupRepository.saveNormalized(context, bookPath, normalizedMap, readingLanguage)
                        }
                    } catch (e: InsufficientBalanceException) {
                        // A balance error ends the whole loop through the outer catch; any other
                        // error is retried on the same block.
                        throw e
                    } catch (e: Exception) {
                        Log.e(TAG, "BG normalization error", e)
                        // The same block is retried after 2 s, since nextBgIndex was not moved.
                        delay(2000)
                    }
                }
            } catch (e: InsufficientBalanceException) {
                Log.w(TAG, "Фоновая нормализация остановлена: нет баланса")
                _narrationStatus.value = NarrationStatus.InsufficientBalance
            }
        }
    }

    /**
     * With a device engine present it is the only one driven, and the notification is not updated;
     * otherwise the server player is paused or resumed and the notification follows. Without
     * either engine nothing happens.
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

        // Nothing is playing when neither engine exists.
        val player = audioPlayer ?: return
        if (_playbackState.value.isPlaying) {
            player.pause()
            _narrationStatus.value = NarrationStatus.Paused
            syncServiceNotification(false)
        } else {
            player.resume()
            _narrationStatus.value = NarrationStatus.Playing
            syncServiceNotification(true)
        }
    }

    /**
     * Stops every narration path and resets the status to Idle; the device engine is stopped but
     * kept for the next local start, unlike onCleared.
     */
    fun stopNarration() {
        startNarrationJob?.cancel()
        bgNormalizeJob?.cancel()
        paraUpdateJob?.cancel()
        audioPlayer?.release()
        audioPlayer = null
        localTtsService?.stop()
        // The released player emits nothing more, so the panel would keep showing it as playing.
        _playbackState.value = _playbackState.value.copy(isPlaying = false, isLoading = false)
        // Set after the player is released, so no later collected state can turn it back to
        // Playing.
        _narrationStatus.value = NarrationStatus.Idle
        stopPlaybackService()
    }

    /**
     * Applies to a running player at once and empties the job id so the next server start requests
     * a job for this voice.
     */
    fun changeVoice(voiceId: String) {
        currentVoiceId = voiceId
        audioPlayer?.currentVoiceId = voiceId
        currentJobId = ""
        audioPlayer?.resetProviderErrors()
    }

    /**
     * Filled by the player collector and by markAudioCached; entries are never removed by the code
     * here.
     */
    fun hasCachedAudio(paragraphIndex: Int): Boolean = cachedAudioSet.contains(paragraphIndex)
    fun markAudioCached(paragraphIndex: Int) { cachedAudioSet.add(paragraphIndex) }

    fun cachedAudioSize(paragraphIndex: Int): Long {
        return 0L
    }

    /** Перегенерировать один параграф: удаляем из кэша, нормализуем и озвучиваем заново */
    fun regenerateParagraph(paragraphIndex: Int) {
        // Drops the paragraph's normalized text and server audio, normalizes it again if
        // normalization is on, then restarts the server player from that paragraph.
        viewModelScope.launch {
            // 0. Очищаем старую нормализацию для этого абзаца
            normalizedMap.remove(paragraphIndex)

            // Shown before the token check, so a missing login replaces it with AuthRequired.
            _narrationStatus.value = NarrationStatus.PreparingFirst("Регенерация...")
            try {
                val key = authRepository.accessToken
                if (key == null) {
                    _narrationStatus.value = NarrationStatus.AuthRequired
                    return@launch
                }

                // 1. Удаляем аудио абзаца на бэкенде
                if (currentJobId.isNotEmpty()) {
                    // The server audio is deleted only when a job already exists, on
                    // Dispatchers.IO.
                    withContext(Dispatchers.IO) {
                        deleteParagraphCache(paragraphIndex, key)
                    }
                }

                // 2. Нормализуем текст ЭТОГО параграфа (если нормализация включена)
                val np = restoreSavedNormProvider()
                // Like startNarration, this restores the saved choice after a local run set OFF.
                if (np != NormalizationProvider.OFF) {
                    val result = MarkupRepository.normalizeFirstFragment(
                        context = context,
                        accessToken = key,
                        provider = np,
                        bookPath = bookPath,
                        paragraphs = allParagraphs,
                        startIndex = paragraphIndex,
                        readingLanguage = _readingLanguage.value,
                        bookLanguage = _bookMeta.value?.language
                    )
                    // Only the first normalized paragraph is kept; later entries from the fragment
                    // are ignored.
                    result.firstOrNull()?.let { normalizedMap[paragraphIndex] = it }
                }

                // 3. Получаем jobId
                val jobId = ensureJobId(key)

                // 4. Биндим Service и стартуем плеер с этого параграфа
                bindPlaybackService()
                // Starts even when ensureJobId returned null; startPlayer then leaves the player's
                // jobId unset.
                startPlayer(paragraphIndex, key, jobId)

            } catch (e: Exception) {
                Log.e(TAG, "regenerateParagraph error", e)
                _narrationStatus.value = NarrationStatus.Error("Ошибка: ${e.message}")
            }
        }
    }

    /**
     * Updates the name passed to the next player as well as the displayed name.
     */
    fun updateCurrentVoiceName(name: String) {
        currentVoiceName = name
        _currentVoiceDisplayName.value = name
    }

    fun toggleVoiceFavorite() {
        if (_isCurrentVoiceInMyVoices.value) {
            return
        }

        viewModelScope.launch {
            _isAddingVoice.value = true
            try {
                _isCurrentVoiceInMyVoices.value = true
            } finally {
                _isAddingVoice.value = false
            }
        }
    }

    /**
     * The device engine takes the seek when present; otherwise the server player does, and with
     * neither nothing happens.
     */
    fun seekTo(index: Int) {
        localTtsService?.let { service ->
            service.seekTo(index)
            return
        }
        audioPlayer?.seekTo(index)
    }

    /** Pauses whichever engine is playing; a stopped or preparing narration is left alone. */
    fun pauseNarration() {
        if (_playbackState.value.isPlaying) togglePlayPause()
    }

    /**
     * Resumes a paused narration; otherwise starts narrating at the reading position the reader
     * screen saves ("lastPara" of the book's reading_progress prefs), else the current paragraph.
     */
    fun resumeNarration() {
        if (_narrationStatus.value == NarrationStatus.Paused) {
            if (!_playbackState.value.isPlaying) togglePlayPause()
        } else {
            // The prefs file is named from bookPath.hashCode(), so the same path string always
            // finds the same saved position.
            startNarration(
                context.getSharedPreferences("reading_progress_${bookPath.hashCode()}", Context.MODE_PRIVATE)
                    .getInt("lastPara", _currentParagraphIndex.value)
            )
        }
    }

    /**
     * Steps one paragraph back without going below 0.
     */
    fun rewindParagraph() = seekTo((_currentParagraphIndex.value - 1).coerceAtLeast(0))

    /**
     * Steps one paragraph forward, stopping at the last paragraph; with no paragraphs the bound is
     * 0.
     */
    fun forwardParagraph() = seekTo((_currentParagraphIndex.value + 1).coerceAtMost(allParagraphs.lastIndex.coerceAtLeast(0)))

    fun uncachedParagraphCount(): Int = allParagraphs.size

    fun totalParagraphCount(): Int = allParagraphs.size

    /**
     * Counts characters of the raw paragraphs, markers included, the same total estimateCost
     * sends.
     */
    fun totalCharCount(): Int = allParagraphs.sumOf { it.length }

    /** Оценка стоимости генерации книги через сервер */
    suspend fun estimateCost(provider: TtsProvider): Double? {
        // Returns null without a token, for a provider with no server id, or when the estimate
        // call throws.
        val key = authRepository.accessToken ?: return null
        val totalChars = allParagraphs.sumOf { it.length }
        val providerId = provider.serverProviderId() ?: return null
        return try {
            AiServerRepository.estimate(
                accessToken = key,
                provider = providerId,
                characters = totalChars
            )
        } catch (e: Exception) { Log.e(TAG, "estimateCost error", e); null }
    }

    /** Cost estimate as the background generation dialog shows it. */
    suspend fun estimateBackgroundGenerationCost(provider: TtsProvider): String {
        // The cost is shown with two decimals in the default locale, for example 12.345 as 12.35.
        val cost = estimateCost(provider) ?: return "Не удалось рассчитать стоимость"
        return "${totalCharCount()} символов ≈ ${"%.2f".format(cost)} кредитов"
    }

    // ── Фоновая генерация текущей книги ──────────────────────────────────────

    /**
     * Нормализует каждый абзац (если включено)
     * и отправляет на сервер для генерации аудио.
     * Работает в фоне, пока генерация не будет отменена.
     */
    fun startBackgroundBookGeneration(
        voiceId: String,
        ttsProvider: TtsProvider,
        normProvider: NormalizationProvider,
        readingLanguage: ReadingLanguage
    ) {
        // A previous generation is cancelled before a new one starts, and progress restarts at 0
        // of the paragraph count.
        bgBookGenJob?.cancel()
        val total = allParagraphs.size
        _bgBookGenState.value = BgBookGenState.Running(0, total)

        // Everything below runs on Dispatchers.IO, including the blocking OkHttp calls.
        bgBookGenJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // 1. jobId
                val key = authRepository.accessToken
                if (key == null) {
                    _narrationStatus.value = NarrationStatus.AuthRequired
                    _bgBookGenState.value = BgBookGenState.Error(
                        "Эта функция доступна после входа в аккаунт. Пока вы можете использовать бесплатное озвучивание через синтез речи на устройстве."
                    )
                    return@launch
                }
                // The status is saved so the preparation messages ensureJobId shows do not remain
                // on the reader screen.
                val statusBefore = _narrationStatus.value
                // Called with the chosen voice, provider and language; when these differ from the
                // reader's, the job id is not cached in currentJobId.
                val jobId = try { ensureJobId(key, voiceId = voiceId, ttsProvider = ttsProvider, readingLanguage = readingLanguage) } finally {
                    // The book's preparation shown by ensureJobId no longer stands once it returns.
                    if (_narrationStatus.value is NarrationStatus.PreparingFirst) _narrationStatus.value = statusBefore
                } ?: run {
                    _bgBookGenState.value = BgBookGenState.Error("Не удалось получить jobId")
                    return@launch
                }

                // A provider without a server id, such as the device engine, cannot generate in
                // the cloud.
                val provider = ttsProvider.serverProviderId() ?: run {
                    _bgBookGenState.value = BgBookGenState.Error("Локальный TTS не поддерживает фоновую облачную генерацию")
                    return@launch
                }

                var doneCount = 0
                var needsBalance = false

                // The same image and title markers computePageFirstParas recognizes in the
                // paragraph list.
                val imgPrefix = "\u0000IMG:"
                val ttrPrefix = "\u0001TITLE:"

                for (i in 0 until total) {
                    // Cancellation is checked once per paragraph; a cancelled job stops before its
                    // next request.
                    if (!isActive) break
                    val rawParagraph = allParagraphs[i]

                    // Пропускаем картинки — TTS их не нужно
                    if (rawParagraph.startsWith(imgPrefix)) {
                        doneCount++
                        _bgBookGenState.value = BgBookGenState.Running(doneCount, total)
                        continue
                    }

                    // Снимаем маркер заголовка (TTS читает его как обычный текст)
                    val text = if (rawParagraph.startsWith(ttrPrefix))
                        rawParagraph.removePrefix(ttrPrefix).removeSuffix("\u0001")
                    else
                        rawParagraph

                    // Пропускаем абзацы без текста
                    if (text.isBlank()) {
                        doneCount++
                        _bgBookGenState.value = BgBookGenState.Running(doneCount, total)
                        continue
                    }

                    // Нормализуем, если включено
                    val normalizedText = if (normProvider != NormalizationProvider.OFF) {
                        // Each paragraph is normalized on its own with normalizeFirstFragment
                        // starting at its index; a failure or blank result uses the raw text.
                        try {
                            val normalized = MarkupRepository.normalizeFirstFragment(
                                context = context,
                                accessToken = key,
                                provider = normProvider,
                                bookPath = bookPath,
                                paragraphs = allParagraphs,
                                startIndex = i,
                                readingLanguage = readingLanguage,
                                bookLanguage = _bookMeta.value?.language
                            )
                            normalized.firstOrNull()?.takeIf { it.isNotBlank() } ?: text
                        } catch (e: Exception) {
                            Log.w(TAG, "bgGen normalize[$i] error: ${e.message}")
                            text
                        }
                    } else text

                    // Отправляем на сервер для генерации аудио
                    try {
                        // The request body carries the text to speak, voice, provider, a fixed
                        // neutral emotion and the language code.
                        val body = JSONObject().apply {
                            put("text", normalizedText)
                            put("voiceId", voiceId)
                            put("provider", provider)
                            put("emotion", "neutral")
                            put("language", readingLanguage.code)
                        }.toString()

                        // The paragraph's own index is part of the URL, so the server files the
                        // audio under this job and paragraph.
                        val req = Request.Builder()
                            .url("${AiServerRepository.BASE_URL}/api/stream/$jobId/$i/prefetch")
                            .header("Authorization", "Bearer $key")
                            .header("Content-Type", "application/json")
                            .post(body.toRequestBody("application/json".toMediaType()))
                            .build()
                        // A 402 stops the run. Any other answer or error lets it go on.
                        httpClient.newCall(req).execute().use { resp ->
                            if (resp.code == 402) throw InsufficientBalanceException("Недостаточно средств на балансе")
                        }
                        // Waits 200 ms between paragraphs to spread the requests out.
                        delay(200) // не перегружаем сервер
                    } catch (e: InsufficientBalanceException) {
                        // A 402 ends the loop; the state then becomes an error after the loop.
                        needsBalance = true
                        break
                    } catch (e: Exception) {
                        // A cancellation thrown by the delay above is caught here too; the next
                        // isActive check then ends the loop without setting Done.
                        Log.w(TAG, "bgGen prefetch[$i] error: ${e.message}")
                        // продолжаем — одиночная ошибка не блокирует
                    }

                    // Counted whether or not the prefetch succeeded, so the count is progress
                    // through the book, not successful requests.
                    doneCount++
                    _bgBookGenState.value = BgBookGenState.Running(doneCount, total)
                }

                // Done is set only when the loop ran to the end while still active; a cancelled
                // run leaves the state as cancel or reset set it.
                if (needsBalance) {
                    _bgBookGenState.value = BgBookGenState.Error(
                        "Недостаточно средств на балансе"
                    )
                } else if (isActive) {
                    _bgBookGenState.value = BgBookGenState.Done
                }

            } catch (e: CancellationException) {
                // Cancellation caught outside the per-paragraph try resets the state to Idle.
                _bgBookGenState.value = BgBookGenState.Idle
            } catch (e: Exception) {
                Log.e(TAG, "startBackgroundBookGeneration error", e)
                _bgBookGenState.value = BgBookGenState.Error(e.message ?: "Неизвестная ошибка")
            }
        }
    }

    /**
     * Sets Idle at once rather than waiting for the job to finish its cancellation.
     */
    fun cancelBackgroundBookGeneration() {
        bgBookGenJob?.cancel()
        _bgBookGenState.value = BgBookGenState.Idle
    }

    fun resetBgBookGenState() {
        _bgBookGenState.value = BgBookGenState.Idle
    }

    /**
     * The screen reacts to any index other than -1.
     */
    fun navigateTo(index: Int) { _navigateToParagraph.value = index }
    fun consumeNavigation() { _navigateToParagraph.value = -1 }

    fun setFontSize(size: Float) { _fontSize.value = size }

    /**
     * Unlike stopNarration, this shuts the local TTS down completely. The playback service is
     * unbound and stopped with the player it shows.
     */
    override fun onCleared() {
        super.onCleared()
        startNarrationJob?.cancel()
        bgNormalizeJob?.cancel()
        paraUpdateJob?.cancel()
        audioPlayer?.release()
        localTtsService?.shutdown()
        stopPlaybackService()
    }

    /**
     * Page layout helpers that need no instance state.
     */
    companion object {
        /**
         * First paragraph index of every page, for pages drawn with Paragraph. Whole paragraphs
         * are stacked until the next one would overflow the page. A text paragraph's height is
         * estimated from its length, the font size and the text width (about 0.55 of the font
         * size per character, 1.65 line height, 10dp padding); a title is 4sp larger with 32dp
         * above it, an image takes half a page.
         */
        fun computePageFirstParas(
            paragraphs: List<String>,
            screenHeightPx: Int,
            screenWidthPx: Int,
            topPadPx: Float,
            footerPadPx: Float,
            fontSize: Float,
            sidePaddingPx: Int
        ): List<Int> {
            // An empty book has no pages.
            if (paragraphs.isEmpty()) return emptyList()
            // System display metrics give the sp and dp scaling used below, independent of any
            // activity's configuration.
            val metrics = Resources.getSystem().displayMetrics
            // The usable height excludes the top padding and the footer.
            val pageHeightPx = screenHeightPx - topPadPx - footerPadPx
            // The first page always starts at paragraph 0.
            val starts = mutableListOf(0)
            var usedPx = 0f
            paragraphs.forEachIndexed { i, p ->
                val isTitle = p.startsWith("\u0001TITLE:")
                val fontPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, if (isTitle) fontSize + 4f else fontSize, metrics)
                // Characters per line from the text width and an average glyph width of 0.55 of
                // the font size in pixels. With a scale of 2, 18 sp is 36 px; a 1080 px screen
                // with 48 px sides gives 984 / 19.8 = 49 characters.
                val charsPerLine = ((screenWidthPx - 2 * sidePaddingPx) / (fontPx * 0.55f)).toInt().coerceAtLeast(1)
                // A 100-character paragraph at 49 characters per line takes 3 lines: 3 × 36 × 1.65
                // = 178.2 px plus 10 dp of 20 px, 198.2 px in all; a title not at index 0 adds 32
                // dp.
                val heightPx = if (p.startsWith("\u0000IMG:")) pageHeightPx / 2 else
                    ((p.length + charsPerLine - 1) / charsPerLine).coerceAtLeast(1) * fontPx * 1.65f +
                        10 * metrics.density + (if (isTitle && i > 0) 32 * metrics.density else 0f)
                // A new page starts only when the current page already holds something, so a
                // paragraph taller than a page still gets a page to itself.
                if (usedPx > 0f && usedPx + heightPx > pageHeightPx) { starts += i; usedPx = 0f }
                usedPx += heightPx
            }
            // Page starts in ascending order; the page count is the list size.
            return starts
        }
    }
}
