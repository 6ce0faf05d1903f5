/*
 * Holds the state of a voice picker: a paged, filtered list of library voices fetched from
 * AiServerRepository, the selected voice id, and short spoken previews of a voice. Each filter
 * setter writes its StateFlow and then calls loadLibrary with reset, which cancels the running
 * load and starts again from page 0; search text is debounced first. A preview runs in one job:
 * ask the server for a quote, synthesize it with the chosen voice, then play the bytes through a
 * MediaPlayer fed from a temp file. stopPreview tears down that job, the player and the file, and
 * runs before every new preview and in onCleared.
 */
package com.NortaRel.ai.ui.viewmodel

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.data.model.VoiceProfile
import com.NortaRel.ai.data.repository.AiServerRepository
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.data.repository.addVoiceToMyVoices
import com.NortaRel.ai.data.repository.getLibraryVoices
import com.NortaRel.ai.data.repository.getPreviewQuote
import com.NortaRel.ai.data.repository.getPublicUserId
import com.NortaRel.ai.data.repository.synthesize
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Within this class, context is used only for its cache dir, where preview audio files are
 * written.
 */
class VoiceViewModel(
    val context: Context,
    private val authRepository: AuthRepository,
) : ViewModel() {

    private val _tab = MutableStateFlow(VoiceTab.MY)
    val tab: StateFlow<VoiceTab> = _tab

    private val _libraryVoices = MutableStateFlow<List<VoiceProfile>>(emptyList())
    val libraryVoices: StateFlow<List<VoiceProfile>> = _libraryVoices
    /**
     * Zero-based number of the next page to request; reset sets it back to 0, and it advances only
     * after a page returns at least one voice.
     */
    private var libraryPage = 0
    private val _libraryLoading = MutableStateFlow(false)
    val libraryLoading: StateFlow<Boolean> = _libraryLoading
    private val _myLoading = MutableStateFlow(false)
    val myLoading: StateFlow<Boolean> = _myLoading
    /**
     * Copied from the server's hasMore flag on each load; loadNextPage does nothing while it is
     * false.
     */
    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore

    private val _search = MutableStateFlow("")
    val search: StateFlow<String> = _search
    private val _gender = MutableStateFlow(GenderFilter.ANY)
    val gender: StateFlow<GenderFilter> = _gender
    /**
     * null means no language filter and is sent to the server as an empty string.
     */
    private val _languageCode = MutableStateFlow<String?>(null)
    val languageCode: StateFlow<String?> = _languageCode
    /**
     * Distinct, sorted, non-blank language codes from an unfiltered first page; filled after a
     * reset load made with no language chosen, and only while the list is still empty.
     */
    private val _availableLanguages = MutableStateFlow<List<String>>(emptyList())
    val availableLanguages: StateFlow<List<String>> = _availableLanguages
    private val _useCase = MutableStateFlow(UseCaseFilter.ANY)
    val useCase: StateFlow<UseCaseFilter> = _useCase

    /**
     * Empty string means nothing is selected.
     */
    private val _selectedVoiceId = MutableStateFlow("")
    val selectedVoiceId: StateFlow<String> = _selectedVoiceId

    /**
     * The search text is not counted, so a list narrowed only by search still reports no active
     * filters.
     */
    val hasActiveFilters: Boolean
        get() = _gender.value != GenderFilter.ANY || _languageCode.value != null
                || _useCase.value != UseCaseFilter.ANY

    /**
     * Set to a voice id only once its player has started, and cleared on completion, error or
     * stop; togglePreview compares against it to choose between stopping and starting.
     */
    private val _previewPlayingVoiceId = MutableStateFlow<String?>(null)
    val previewPlayingVoiceId: StateFlow<String?> = _previewPlayingVoiceId
    /**
     * Holds the id of the voice whose preview is being fetched, from job start until the finally
     * block or stopPreview.
     */
    private val _previewLoading = MutableStateFlow<String?>(null)
    val previewLoading: StateFlow<String?> = _previewLoading
    private var previewJob: Job? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * "quote" while the quote is requested, "tts" while it is synthesized, null otherwise.
     */
    private val _previewStatus = MutableStateFlow<String?>(null)
    val previewStatus: StateFlow<String?> = _previewStatus

    private var searchJob: Job? = null
    private var libraryJob: Job? = null
    private var previewFile: File? = null

    /**
     * The first library page is requested as soon as the view model is created.
     */
    init {
        loadLibrary(reset = true)
    }

    fun setTab(t: VoiceTab) {
        _tab.value = t
    }

    fun loadLibrary(reset: Boolean = false) {
        if (reset) {
            libraryPage = 0
            _libraryVoices.value = emptyList()
        }
        // A newer load replaces a running one, so voices for earlier filters never land.
        libraryJob?.cancel()
        libraryJob = viewModelScope.launch {
            _libraryLoading.value = true
            // With no access token the load ends and the loading flag is cleared; the list stays
            // as the reset left it.
            val token = authRepository.accessToken ?: run {
                _libraryLoading.value = false
                return@launch
            }
            val result = AiServerRepository.getLibraryVoices(
                accessToken = token,
                page = libraryPage,
                search = _search.value,
                language = _languageCode.value ?: "",
                gender = _gender.value.apiValue,
                useCase = _useCase.value.apiValue
            )
            val newVoices = result.voices.map { it.toVoiceProfile() }
            // Appending on a non-reset load makes paging cumulative: page 0 with 20 voices, then
            // page 1 with 20, gives 40 items.
            _libraryVoices.value = if (reset) newVoices else _libraryVoices.value + newVoices
            _hasMore.value = result.hasMore
            // An empty page leaves libraryPage where it is, so a later loadNextPage asks for the
            // same page again.
            if (result.voices.isNotEmpty()) libraryPage++
            _libraryLoading.value = false
            if (reset && _languageCode.value == null && _availableLanguages.value.isEmpty()) {
                refreshAvailableLanguages(token)
            }
        }
    }

    /**
     * Blocks appending while a load runs or after the last page; a reset load is not blocked and
     * cancels any running job through loadLibrary.
     */
    fun loadNextPage() {
        if (_hasMore.value && !_libraryLoading.value) loadLibrary(reset = false)
    }

    fun setSearch(q: String) {
        _search.value = q
        searchJob?.cancel()
        // Each keystroke cancels the pending job, so only text left unchanged for 400 ms triggers
        // a reset load.
        searchJob = viewModelScope.launch { delay(400); loadLibrary(reset = true) }
    }

    fun setGender(g: GenderFilter) {
        _gender.value = g
        loadLibrary(reset = true)
    }

    fun setLanguage(code: String?) {
        _languageCode.value = code
        loadLibrary(reset = true)
    }

    fun setUseCase(u: UseCaseFilter) {
        _useCase.value = u
        loadLibrary(reset = true)
    }

    /**
     * All four values are written before the single reload, so that request sees every filter
     * cleared at once.
     */
    fun resetFilters() {
        _search.value = ""
        _gender.value = GenderFilter.ANY
        _languageCode.value = null
        _useCase.value = UseCaseFilter.ANY
        loadLibrary(reset = true)
    }

    private fun refreshAvailableLanguages(token: String) {
        viewModelScope.launch {
            try {
                // Only page 0 is requested and no filter arguments are passed, so languages that
                // appear only on later pages are not listed.
                val allVoices = AiServerRepository.getLibraryVoices(token, page = 0)
                _availableLanguages.value = allVoices.voices.mapNotNull {
                    it.language?.takeIf(String::isNotBlank)
                }.distinct().sorted()
            } catch (e: Exception) {}
        }
    }

    fun selectVoice(voiceId: String) {
        _selectedVoiceId.value = voiceId
    }

    /**
     * Tapping the voice that is playing stops it; any other tap stops the current preview and
     * starts one for this voice. A voice still loading has no playing id yet, so tapping it again
     * restarts its preview.
     */
    fun togglePreview(voice: VoiceProfile, readingLanguageCode: String, ttsProvider: TtsProvider) {
        val voiceId = voice.voiceId
        if (_previewPlayingVoiceId.value == voiceId) {
            stopPreview()
            return
        }
        stopPreview()
        previewJob = viewModelScope.launch {
            _previewLoading.value = voiceId
            val token = authRepository.accessToken ?: run {
                _previewLoading.value = null
                return@launch
            }
            // SpeechKit previews use the voice's own language, others the first two letters of the
            // reading language; for example "en-US" gives "en", and an empty value falls back to
            // "ru".
            val langCode = if (ttsProvider == TtsProvider.SPEECH_KIT) {
                voice.language.ifEmpty { "ru" }
            } else {
                readingLanguageCode.take(2).ifEmpty { "ru" }
            }
            try {
                _previewStatus.value = "quote"
                val genPrompt = buildPreviewPrompt(langCode)
                // If the server returns no quote, a local one for the language is used; codes
                // without an entry, such as "pl" or "uk", get the Russian one.
                val quoteText = AiServerRepository.getPreviewQuote(token, genPrompt)
                    ?: PREVIEW_FALLBACK[langCode.take(2)] // или fallback
                    ?: PREVIEW_FALLBACK["ru"]!!

                // Озвучиваем цитату через AI Server
                _previewStatus.value = "tts"
                // SPEECH_KIT maps to "speechkit"; every other provider is sent as "elevenlabs".
                val previewProvider = if (ttsProvider == TtsProvider.SPEECH_KIT) "speechkit" else "elevenlabs"
                val audioBytes = AiServerRepository.synthesize(
                    accessToken = token,
                    text = quoteText,
                    voiceId = voiceId,
                    provider = previewProvider,
                    emotion = "neutral",
                    lang = langCode
                )

                // A null or empty response plays nothing and sets no playing id, so after finally
                // the UI is back to idle.
                if (audioBytes != null && audioBytes.isNotEmpty()) {
                    playBytes(voiceId, audioBytes)
                }
            } catch (e: Exception) {
                Log.e("VoiceViewModel", "Preview error", e)
            } finally {
                // Runs on success, failure and cancellation alike, so loading and status never
                // stay set once the job ends.
                _previewLoading.value = null
                _previewStatus.value = null
            }
        }
    }

    /**
     * Every step tolerates nothing being in progress, and the three preview flags end cleared
     * whatever the prior state.
     */
    private fun stopPreview() {
        previewJob?.cancel()
        previewJob = null
        // stop throws IllegalStateException in some player states; the catch lets the rest of the
        // teardown still run.
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        } catch (e: Exception) {
        }
        mediaPlayer = null
        // Deleting a file that the listeners already removed just returns false.
        previewFile?.delete()
        _previewPlayingVoiceId.value = null
        _previewLoading.value = null
        _previewStatus.value = null
    }

    /**
     * Writes the audio on the IO dispatcher, then builds and starts the player on the main thread,
     * so its listeners and the StateFlow writes happen there.
     */
    private suspend fun playBytes(voiceId: String, bytes: ByteArray) {
        withContext(Dispatchers.IO) {
            // MediaPlayer is given a file path, so the bytes go to a temp file in the cache dir.
            // The completion and error listeners delete it, and so does stopPreview.
            val tmp = File.createTempFile("preview_$voiceId", ".mp3", context.cacheDir)
            tmp.outputStream().use { it.write(bytes) }
            previewFile = tmp
            withContext(Dispatchers.Main) {
                val mp = MediaPlayer().apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                    setDataSource(tmp.absolutePath)
                    setOnCompletionListener {
                        _previewPlayingVoiceId.value = null
                        it.release()
                        mediaPlayer = null
                        tmp.delete()
                    }
                    setOnErrorListener { _, _, _ ->
                        _previewPlayingVoiceId.value = null
                        mediaPlayer = null
                        tmp.delete()
                        // Returning false makes MediaPlayer also call the completion listener,
                        // which releases the player.
                        false
                    }
                    // If prepare or start fails, the player is released and the file removed, and
                    // rethrowing sends the error to togglePreview's catch, which logs it.
                    runCatching { prepare(); start() }.onFailure { release(); tmp.delete(); throw it }
                }
                // Stored only after start succeeds, so stopPreview never meets a half-built
                // player.
                mediaPlayer = mp
                _previewPlayingVoiceId.value = voiceId
            }
        }
    }

    /**
     * Only adds the voice; nothing here removes it. It fetches the public user id first and ends
     * silently if the token or that id is missing.
     */
    fun toggleVoiceFavorite(voiceId: String, voiceName: String) {
        viewModelScope.launch {
            val token = authRepository.accessToken ?: return@launch
            val publicUserId = AiServerRepository.getPublicUserId(token) ?: return@launch
            AiServerRepository.addVoiceToMyVoices(token, publicUserId, voiceId, voiceName)
        }
    }

    /**
     * viewModelScope cancels the jobs, but the player and temp file need stopPreview to be
     * released and deleted.
     */
    override fun onCleared() {
        super.onCleared()
        stopPreview()
    }

    /**
     * Copies the server item field by field into the app's VoiceProfile.
     */
    private fun AiServerRepository.VoiceItem.toVoiceProfile() = VoiceProfile(
        voiceId = voiceId,
        name = name,
        voiceType = voiceType,
        gender = gender,
        description = description,
        category = category,
        language = language,
        previewUrl = previewUrl
    )

    companion object {
        private const val PREVIEW_TOPIC = "цитату известного человека с указанием автора"

        /** Промпт для генерации цитаты на языке превью с указанием автора. */
        private fun buildPreviewPrompt(langCode: String): String {
            // Only the first two letters count, case-insensitively; for example "DE-at" gives
            // German, and any unlisted code, "ru" included, gives Russian.
            val langName = when (langCode.take(2).lowercase()) {
                "en" -> "English"
                "de" -> "German"
                "fr" -> "French"
                "es" -> "Spanish"
                "it" -> "Italian"
                "pt" -> "Portuguese"
                "tr" -> "Turkish"
                "pl" -> "Polish"
                "uk" -> "Ukrainian"
                else -> "Russian"
            }
            // The request itself is in Russian, names the target language, and asks for one to
            // three sentences of bare text without surrounding quotes or preamble.
            return "Напиши $PREVIEW_TOPIC на $langName языке. " +
                    "Текст должен быть 1–3 предложения, без кавычек в начале и конце ответа, " +
                    "без пояснений и вступления — только сам текст."
        }

        /** Локальные цитаты по языку на случай, если сервер не вернул цитату. */
        internal val PREVIEW_FALLBACK: Map<String, String> = mapOf(
            "ru" to "«Единственная истинная мудрость — знать, что ты ничего не знаешь.» — Сократ",
            "en" to "\"The only true wisdom is in knowing you know nothing.\" — Socrates",
            "de" to "«Die einzig wahre Weisheit ist zu wissen, dass man nichts weiß.» — Sokrates",
            "fr" to "«La vraie sagesse est de savoir qu'on ne sait rien.» — Socrate",
            "es" to "«La única sabiduría verdadera es saber que no sabes nada.» — Sócrates",
            "it" to "«La vera saggezza è sapere di non sapere niente.» — Socrate",
            "tr" to "«Bilgeliğin tek gerçeği, hiçbir şey bilmediğini bilmektir.» — Sokrates",
            "pt" to "«A única sabedoria verdadeira é saber que não sabes nada.» — Sócrates",
        )
    }

}
