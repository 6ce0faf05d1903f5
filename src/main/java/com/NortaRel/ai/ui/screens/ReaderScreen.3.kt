package com.NortaRel.ai.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.edit
import com.NortaRel.ai.data.model.VoiceProfile
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ReaderContent(
    bookId: String,
    viewModel: ReaderViewModel,
    onShowSystemUI: () -> Unit = {},
    onHideSystemUI: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val bookTitle by viewModel.bookTitle.collectAsState()
    val bookMeta by viewModel.bookMeta.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val fontSize by viewModel.fontSize.collectAsState()
    val chapters by viewModel.chapters.collectAsState()
    val narrationStatus by viewModel.narrationStatus.collectAsState()
    val playbackState by viewModel.playbackState.collectAsState()
    val currentParaIndex by viewModel.currentParaIndex.collectAsState()
    val normProvider by viewModel.normalizationProvider.collectAsState()
    val ttsProvider by viewModel.ttsProvider.collectAsState()
    val readingLanguage by viewModel.readingLanguage.collectAsState()
    val bgBookGenState by viewModel.bgBookGenState.collectAsState()
    val displayParagraphs by viewModel.displayParagraphs.collectAsState()

    var showTopBar by rememberSaveable { mutableStateOf(false) }
    var showSettings by rememberSaveable { mutableStateOf(false) }
    var showPlayer by rememberSaveable { mutableStateOf(false) }
    var showBookInfo by rememberSaveable { mutableStateOf(false) }
    var showContents by rememberSaveable { mutableStateOf(false) }
    var showVoicePicker by rememberSaveable { mutableStateOf(false) }
    var showBookmarks by rememberSaveable { mutableStateOf(false) }
    var showBgGenDialog by rememberSaveable { mutableStateOf(false) }

    // Read once from the view model; later changes to viewModel.readerFont don't reach this
    // variable.
    var readerFont by remember { mutableStateOf(viewModel.readerFont.value) }
    var readingMode by rememberSaveable { mutableStateOf(ReadingMode.HORIZONTAL) }
    var brightness by rememberSaveable { mutableFloatStateOf(-1f) }

    var syncParaIndex by rememberSaveable { mutableStateOf(0) }
    var currentPageFirstPara by rememberSaveable { mutableIntStateOf(0) }

    // One preferences file per book, so bookmarks of different books never mix.
    val bmPrefs = remember { context.getSharedPreferences("bookmarks_$bookId", Context.MODE_PRIVATE) }
    // Kept with remember only, so it survives recomposition but not activity recreation.
    val bookmarks = remember { mutableStateListOf<Bookmark>() }

    // Persists the bookmarks as a JSON array of {idx, preview} objects.
    fun saveBookmarks() {
        val arr = JSONArray()
        // An empty list is stored as "[]"; two bookmarks are stored as
        // [{"idx":3,"preview":"..."},{"idx":10,"preview":"..."}].
        bookmarks.forEach { b -> arr.put(JSONObject().apply { put("idx", b.paragraphIndex); put("preview", b.preview) }) }
        // With commit = false the write is asynchronous, so this returns before the data reaches
        // disk.
        bmPrefs!!.edit(commit = false) { putString("list", arr.toString()) }
    }

    var currentVoiceId by rememberSaveable { mutableStateOf("") }
    var currentVoiceName by rememberSaveable { mutableStateOf("Select Voice") }
    var elevenLabsDefaultVoiceName by rememberSaveable { mutableStateOf("") }
    var favoriteVoices by remember { mutableStateOf<List<VoiceProfile>>(emptyList()) }

    var longPressedParaIndex by rememberSaveable { mutableIntStateOf(-1) }
    var longPressedReadFromIndex by rememberSaveable { mutableIntStateOf(-1) }
    var longPressedOffsetY by rememberSaveable { mutableFloatStateOf(200f) }

    var pendingNarrationPage by rememberSaveable { mutableIntStateOf(-1) }

    var showBookmarkToast by rememberSaveable { mutableStateOf(false) }
    var showAuthRequiredDialog by rememberSaveable { mutableStateOf(false) }
    var showInsufficientBalanceToast by rememberSaveable { mutableStateOf(false) }
    var showBgGenDoneToast by rememberSaveable { mutableStateOf(false) }
    var bgGenErrorMsg by rememberSaveable { mutableStateOf("") }

    var isTracking by remember { mutableStateOf(false) }

    var autoHideJob by remember { mutableStateOf<Job?>(null) }

    // Shows the bars and hides them again after five seconds.
    fun showBars() {
        showTopBar = true
        showPlayer = true
        // Showing the bars always closes the settings panel, so the two never open together from
        // here.
        showSettings = false
        onShowSystemUI()
        // Cancelling first makes each call restart the five-second countdown, so an earlier job
        // can't hide bars that a later tap just showed.
        autoHideJob?.cancel()
        // This scope is tied to ReaderContent's composition, so a pending hide is cancelled when
        // the screen leaves composition.
        autoHideJob = scope.launch {
            delay(5000)
            showTopBar = false
            showSettings = false
            showPlayer = false
            onHideSystemUI()
        }
    }
}
