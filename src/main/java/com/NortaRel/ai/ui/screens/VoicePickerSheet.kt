/*
 * Shows a bottom sheet for choosing a narration voice, backed by a VoiceViewModel held in a
 * private ViewModelStore that is cleared when the sheet leaves composition. With the device
 * provider, the sheet builds a local speech engine and lists that engine's voices for the reading
 * language, with no tabs. Otherwise it shows the caller's favourites and a paged, filterable
 * server library. Every list renders its rows through the one voiceRow lambda, which sends
 * selection, preview and favourite taps both to the view model and to the caller's callbacks.
 * LibraryTabContent reads the library state from the same view model and writes filter changes
 * back through its setters.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.data.model.VoiceProfile
import com.NortaRel.ai.data.repository.AndroidLocalTtsEngine
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.data.repository.LocalTtsVoiceSelector
import com.NortaRel.ai.ui.theme.LocalStrings
import com.NortaRel.ai.ui.viewmodel.GenderFilter
import com.NortaRel.ai.ui.viewmodel.UseCaseFilter
import com.NortaRel.ai.ui.viewmodel.VoiceTab
import com.NortaRel.ai.ui.viewmodel.VoiceViewModel

/**
 * Voice picker: the caller's voices (MY) and the server's voice library with search and filters;
 * with the device's provider, the device's voices for the reading language instead.
 * Tapping a voice calls [onVoiceSelected]; the heart calls [onFavoriteToggle], and in the library it
 * also adds the voice to the user's voices on the server. The sheet never closes itself on a
 * choice; the caller hides it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoicePickerSheet(
    currentVoiceId: String,
    favoriteIds: Set<String>,
    favorites: List<VoiceProfile>,
    ttsProvider: TtsProvider,
    lang: String,
    onVoiceSelected: (VoiceProfile) -> Unit,
    onFavoriteToggle: (VoiceProfile) -> Unit,
    onDismiss: () -> Unit,
    authRepository: AuthRepository,
) {
    val s = LocalStrings.current
    val context = LocalContext.current
    // The view model lives as long as the sheet: clearing its store stops a running preview.
    val owner = remember {
        object : ViewModelStoreOwner {
            override val viewModelStore = ViewModelStore()
        }
    }
    // Keyed on owner, which is remembered once, so the store is cleared only when the sheet leaves
    // composition and not on a recomposition.
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    // Passing the private owner instead of the screen's owner gives each opening of the sheet a
    // fresh VoiceViewModel; the factory is needed because the view model takes constructor
    // arguments.
    val vm: VoiceViewModel = viewModel(
        viewModelStoreOwner = owner,
        factory = viewModelFactory {
            // The application context is passed rather than the composition's context, which may
            // be an Activity.
            initializer { VoiceViewModel(context.applicationContext, authRepository) }
        }
    )
    val tab by vm.tab.collectAsState()
    val previewPlaying by vm.previewPlayingVoiceId.collectAsState()
    val previewLoading by vm.previewLoading.collectAsState()

    // The device's voices (null while its engine starts); the engine also speaks their previews.
    val deviceEngine = remember(ttsProvider) {
        // Keyed on ttsProvider, so switching the provider while the sheet is open creates or drops
        // the engine; any other provider gives null, and null selects the server tabs below.
        if (ttsProvider == TtsProvider.LOCAL_DEVICE) AndroidLocalTtsEngine(context.applicationContext) else null
    }
    // Shuts the engine down when it is replaced or when the sheet closes; with a null engine
    // nothing happens.
    DisposableEffect(deviceEngine) { onDispose { deviceEngine?.shutdown() } }
    // Null means not loaded yet and an empty list means nothing usable, so the two show different
    // messages.
    var deviceVoices by remember { mutableStateOf<List<VoiceProfile>?>(null) }
    // Reruns when the engine or the language changes; deviceVoices is not reset to null first, so
    // the previous list stays visible until the new one is assigned.
    LaunchedEffect(deviceEngine, lang) {
        val engine = deviceEngine ?: return@LaunchedEffect
        // One locale serves both for filtering the engine's voices and for their display names.
        val locale = LocalTtsVoiceSelector.localeFor(lang)
        // A failed initialisation gives an empty list, so the sheet shows the not-found message
        // instead of staying in the loading state.
        deviceVoices = if (engine.initialize().isFailure) emptyList() else LocalTtsVoiceSelector
            .withDisplayNames(LocalTtsVoiceSelector.filterForLocale(engine.getAvailableVoices(locale), locale), locale)
            .map { it.getProviderVoice() }
    }

    // The Boolean is inLibrary, passed as true only from the library tab, where tapping an empty
    // heart also adds the voice to the user's voices on the server. Server voices preview through
    // the view model, while device voices go straight to the engine with a sample text looked up
    // by the first two letters of lang, falling back to the "ru" sample.
    val voiceRow: @Composable (VoiceProfile, Boolean) -> Unit = { voice, inLibrary ->
        val isFavorite = voice.voiceId in favoriteIds
        VoiceRow(
            voice = voice,
            selected = voice.voiceId == currentVoiceId,
            isFavorite = isFavorite,
            canPreview = true,
            previewPlaying = previewPlaying == voice.voiceId,
            previewLoading = previewLoading == voice.voiceId,
            favoriteLabel = if (isFavorite) s.voiceRemoveFav else s.voiceAddFav,
            onClick = {
                vm.selectVoice(voice.voiceId)
                onVoiceSelected(voice)
            },
            onPreview = {
                if (deviceEngine == null) vm.togglePreview(voice, lang, ttsProvider)
                else deviceEngine.preview(voice.voiceId, VoiceViewModel.PREVIEW_FALLBACK[lang.take(2)] ?: VoiceViewModel.PREVIEW_FALLBACK["ru"]!!)
            },
            onFavorite = {
                if (inLibrary && !isFavorite) vm.toggleVoiceFavorite(voice.voiceId, voice.name)
                onFavoriteToggle(voice)
            },
        )
    }

    // Swiping or tapping outside only calls onDismiss; the sheet stays until the caller stops
    // showing it.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Capped at 85% of the height so the lists scroll inside the sheet.
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.85f)) {
            Text(
                s.voices,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp)
            )
            // Device mode has no tabs, search or filters; return@Column ends the column here, so
            // the server UI below is never composed.
            if (deviceEngine != null) {
                val voices = deviceVoices
                when {
                    voices == null -> Text(s.voiceLoading, Modifier.padding(24.dp), color = MaterialTheme.colorScheme.outline)
                    voices.isEmpty() -> Text(s.voiceNotFound, Modifier.padding(24.dp), color = MaterialTheme.colorScheme.outline)
                    else -> LazyColumn(Modifier.fillMaxWidth()) {
                        // Keys keep each row's state with its voice across list changes;
                        // LazyColumn requires the voiceIds to be unique.
                        items(voices, key = { it.voiceId }) { voice -> voiceRow(voice, false) }
                    }
                }
                return@Column
            }
            // selectedTabIndex uses the enum ordinal, so VoiceTab's order must match the order of
            // the two Tab calls: MY first, LIBRARY second.
            TabRow(selectedTabIndex = tab.ordinal) {
                Tab(selected = tab == VoiceTab.MY, onClick = { vm.setTab(VoiceTab.MY) }, text = { Text(s.voicesFav) })
                Tab(
                    selected = tab == VoiceTab.LIBRARY,
                    onClick = { vm.setTab(VoiceTab.LIBRARY) },
                    text = { Text(s.voicesLibraryTab) }
                )
            }
            when (tab) {
                VoiceTab.MY -> {
                    // The MY list comes from the caller's favorites, not from the view model, so
                    // it changes when the caller's state does.
                    if (favorites.isEmpty()) {
                        Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(s.voiceNoFavorites, style = MaterialTheme.typography.titleMedium)
                            Text(s.voiceTapHeart, color = MaterialTheme.colorScheme.outline)
                        }
                    } else {
                        LazyColumn(Modifier.fillMaxWidth()) {
                            // inLibrary is false here, so a heart tap only calls onFavoriteToggle.
                            items(favorites, key = { it.voiceId }) { voice -> voiceRow(voice, false) }
                        }
                    }
                }
                VoiceTab.LIBRARY -> LibraryTabContent(vm, voiceRow)
            }
        }
    }
}

/**
 * Library tab: search field, three filter dropdowns and a paged list. Every input goes back to the
 * view model through its setters, and the list is rebuilt from libraryVoices and libraryLoading.
 */
@Composable
private fun LibraryTabContent(
    vm: VoiceViewModel,
    voiceRow: @Composable (VoiceProfile, Boolean) -> Unit,
) {
    val s = LocalStrings.current
    val voices by vm.libraryVoices.collectAsState()
    val loading by vm.libraryLoading.collectAsState()
    val search by vm.search.collectAsState()
    val gender by vm.gender.collectAsState()
    val languageCode by vm.languageCode.collectAsState()
    val languages by vm.availableLanguages.collectAsState()
    val useCase by vm.useCase.collectAsState()
    // Remembered here so the paging effect and the LazyColumn observe the same scroll state.
    val listState = rememberLazyListState()

    // The next page is requested when the last row comes into view.
    LaunchedEffect(listState) {
        // snapshotFlow emits only when the last visible index changes. Example: with 20 rows,
        // reaching index 19 satisfies 19 >= 20 - 1 and asks for the next page; the spinner row,
        // while shown, also counts in totalItemsCount.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect { last ->
                if (last != null && last >= listState.layoutInfo.totalItemsCount - 1) vm.loadNextPage()
            }
    }

    Column(Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = search,
            onValueChange = vm::setSearch,
            placeholder = { Text(s.voiceSearch) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        )
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The options start with null, shown as the "any" label, which clears the language
            // filter; codes are shown upper-cased.
            FilterDropdown(
                label = s.voiceLang,
                value = languageCode?.uppercase() ?: s.any,
                options = listOf<String?>(null) + languages,
                optionLabel = { it?.uppercase() ?: s.any },
                onSelect = vm::setLanguage
            )
            FilterDropdown(
                label = s.voiceGender,
                value = genderLabel(gender),
                options = GenderFilter.entries,
                optionLabel = { genderLabel(it) },
                onSelect = vm::setGender
            )
            FilterDropdown(
                label = s.voiceGenre,
                value = useCaseLabel(useCase),
                options = UseCaseFilter.entries,
                optionLabel = { useCaseLabel(it) },
                onSelect = vm::setUseCase
            )
            // hasActiveFilters is a plain property, not a flow; it is read again on each
            // recomposition, and changes to the collected filter flows cause those recompositions.
            if (vm.hasActiveFilters || search.isNotEmpty()) {
                TextButton(onClick = vm::resetFilters) { Text(s.voiceClearFilters) }
            }
        }
        when {
            // A text shows only while the list is empty; once rows exist, further loading shows as
            // a spinner row at the end of the list.
            voices.isEmpty() && loading -> Text(s.voiceLoading, Modifier.padding(24.dp), color = MaterialTheme.colorScheme.outline)
            voices.isEmpty() -> Text(s.voiceNotFound, Modifier.padding(24.dp), color = MaterialTheme.colorScheme.outline)
            else -> LazyColumn(Modifier.fillMaxWidth(), state = listState) {
                items(voices, key = { it.voiceId }) { voice -> voiceRow(voice, true) }
                if (loading) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The when is exhaustive over GenderFilter, so a new entry will not compile until it gets a label
 * here.
 */
@Composable
private fun genderLabel(g: GenderFilter): String {
    val s = LocalStrings.current
    return when (g) {
        GenderFilter.ANY -> s.any
        GenderFilter.MALE -> s.voiceMale
        GenderFilter.FEMALE -> s.voiceFemale
    }
}

/**
 * Maps each use-case filter to its localized label; NARRATION uses the audiobook genre string.
 */
@Composable
private fun useCaseLabel(u: UseCaseFilter): String {
    val s = LocalStrings.current
    return when (u) {
        UseCaseFilter.ANY -> s.any
        UseCaseFilter.NARRATION -> s.voiceGenreAudiobooks
        UseCaseFilter.CONVERSATIONAL -> s.voiceGenreConversational
        UseCaseFilter.NEWS -> s.voiceGenreNews
        UseCaseFilter.SOCIAL_MEDIA -> s.voiceGenreSMM
    }
}

/**
 * A chip reading "label: value" that opens a menu of options; picking one closes the menu, then
 * calls onSelect. selected is always false, so the current value appears only in the chip text.
 */
@Composable
private fun <T> FilterDropdown(
    label: String,
    value: String,
    options: List<T>,
    optionLabel: @Composable (T) -> String,
    onSelect: (T) -> Unit,
) {
    // Each dropdown keeps its own expanded flag, and the flag is lost when the dropdown leaves
    // composition.
    var expanded by remember { mutableStateOf(false) }
    Box {
        FilterChip(
            selected = false,
            onClick = { expanded = true },
            label = { Text("$label: $value") }
        )
        // Tapping outside closes the menu without calling onSelect.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(optionLabel(option)) },
                    onClick = {
                        expanded = false
                        onSelect(option)
                    }
                )
            }
        }
    }
}

/**
 * One voice row: a tap anywhere selects, the leading button previews (shown only when canPreview)
 * and the trailing heart toggles the favourite; a selected row gets the primary container colour.
 */
@Composable
private fun VoiceRow(
    voice: VoiceProfile,
    selected: Boolean,
    isFavorite: Boolean,
    canPreview: Boolean,
    previewPlaying: Boolean,
    previewLoading: Boolean,
    favoriteLabel: String,
    onClick: () -> Unit,
    onPreview: () -> Unit,
    onFavorite: () -> Unit,
) {
    // Blank parts are skipped, so no separator dangles: gender "female", language "" and
    // description "calm" give "female · calm", and all blank gives no supporting line.
    val details = listOf(voice.gender, voice.language, voice.description).filter { it.isNotBlank() }.joinToString(" · ")
    ListItem(
        headlineContent = { Text(voice.name.ifBlank { voice.voiceId }, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = if (details.isNotEmpty()) {
            { Text(details, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        } else null,
        leadingContent = if (canPreview) {
            {
                IconButton(onClick = onPreview) {
                    // Loading takes priority over playing, so the spinner shows until the preview
                    // has loaded.
                    when {
                        previewLoading -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        previewPlaying -> Icon(Icons.Default.Stop, contentDescription = null)
                        else -> Icon(Icons.Default.PlayArrow, contentDescription = null)
                    }
                }
            }
        } else null,
        trailingContent = {
            IconButton(onClick = onFavorite) {
                Icon(
                    if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = favoriteLabel,
                    tint = if (isFavorite) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
                )
            }
        },
        colors = ListItemDefaults.colors(
            containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
        ),
        modifier = Modifier.clickable(onClick = onClick)
    )
}
