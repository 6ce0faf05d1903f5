package com.NortaRel.ai.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.data.model.DefaultVoices
import com.NortaRel.ai.data.model.ReadingLanguage
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.BgBookGenState
import com.NortaRel.ai.ui.viewmodel.NarrationStatus
import kotlinx.coroutines.delay

/**
 * Bottom player bar: progress line, a row with voice, favourite, language, provider and
 * background-generation controls, chapter title, a status line, and transport buttons. Most taps
 * also report user activity through onActivity.
 */
@Composable
private fun BottomPlayer(
    currentIndex: Int,
    totalParagraphs: Int,
    isPlaying: Boolean,
    isLoadingAudio: Boolean,
    voiceName: String,
    colors: ReaderColors,
    chapterTitle: String,
    narrationStatus: NarrationStatus,
    strings: AppStrings,
    isTracking: Boolean,
    fromCache: Boolean,
    readingLanguage: ReadingLanguage,
    onSetReadingLanguage: (ReadingLanguage) -> Unit,
    ttsProvider: TtsProvider,
    isAuthenticated: Boolean,
    onSetTtsProvider: (TtsProvider) -> Unit,
    onSetNormProvider: (TtsProvider) -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    bgBookGenState: com.NortaRel.ai.ui.viewmodel.BgBookGenState,
    onBgGen: () -> Unit,
    onPlayPause: () -> Unit,
    onSkipForward: () -> Unit,
    onSkipBack: () -> Unit,
    onToggleTracking: () -> Unit,
    onOpenVoicePicker: () -> Unit,
    onStop: () -> Unit,
    onActivity: () -> Unit,
    onCloudProviderBlocked: () -> Unit,
) {
    val showLangMenu = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 2dp progress
        val progressFraction = if (totalParagraphs > 0) currentIndex.toFloat() / totalParagraphs else 0f
        // currentIndex / totalParagraphs, e.g. 5 of 20 gives 0.25. Zero paragraphs gives 0 instead
        // of dividing by zero.
        LinearProgressIndicator(
            progress = { progressFraction },
            modifier = Modifier.fillMaxWidth().height(2.dp),
            color = colors.primary,
            trackColor = colors.divider,
        )

        // ── Единая строка: выбор голоса | избранное | язык | провайдер | фоновая генерация книги ─
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 1) Выбор голоса — левая группа
            Icon(
                imageVector = Icons.Filled.RecordVoiceOver,
                contentDescription = null,
                modifier = Modifier
                    .size(14.dp)
                    .clickable {
                        // Activity is reported before the picker opens.
                        onActivity()
                        onOpenVoicePicker()
                    },
                tint = colors.primary,
            )
            Spacer(modifier = Modifier.width(5.dp))
            // For the local device the profile name is always shown, whatever voiceName holds.
            val effectiveVoiceName =
                if (ttsProvider == TtsProvider.LOCAL_DEVICE)
                    DefaultVoices.LOCAL_DEVICE_PROFILE.name
                else voiceName
            // An empty name falls back to the generic voice label, drawn in the secondary colour.
            Text(
                text = effectiveVoiceName.ifEmpty { strings.voiceLabel },
                fontSize = 11.sp,
                fontFamily = FontFamily.Serif,
                color = if (effectiveVoiceName.isEmpty()) colors.secondaryText else colors.text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier
                    .weight(1f)
                    .clickable { onOpenVoicePicker() },
            )

            // 2) ❤️ — Избранное
            IconButton(
                onClick = { onToggleFavorite(); onActivity() },
                modifier = Modifier.size(28.dp),
            ) {
                if (isFavorite) {
                    Icon(Icons.Filled.Favorite, contentDescription = null, tint = colors.primary, modifier = Modifier.size(18.dp))
                } else {
                    Icon(Icons.Outlined.FavoriteBorder, contentDescription = null, tint = colors.secondaryText, modifier = Modifier.size(18.dp))
                }
            }

            Spacer(modifier = Modifier.width(6.dp))

            // 3) Выпадающий список языков
            Box {
                // The chip is highlighted for every language except the one with code "original".
                PlayerChip(
                    "${readingLanguage.flag} ${langShortName(readingLanguage)}",
                    readingLanguage.code != "original",
                    colors,
                    { showLangMenu.value = true; onActivity() },
                )
                DropdownMenu(
                    expanded = showLangMenu.value,
                    onDismissRequest = { showLangMenu.value = false; onActivity() },
                    modifier = Modifier
                        // Список прокручиваемый — высота ограничена.
                        .heightIn(max = 320.dp)
                        .background(colors.playerBg)
                        // Любое касание внутри меню — активность пользователя.
                        .pointerInput(Unit) {
                            // The Initial pass sees each pointer event before the menu items
                            // consume it, so a tap on an item still counts as activity. The loop
                            // ends only when the pointerInput coroutine is cancelled as the menu
                            // leaves composition.
                            awaitPointerEventScope {
                                while (true) {
                                    awaitPointerEvent(PointerEventPass.Initial)
                                    onActivity()
                                }
                            }
                        },
                ) {
                    // Only the four groups listed below are rendered, in that order. Languages
                    // whose group is not among them never appear in the menu.
                    val grouped = ReadingLanguage.LANGUAGES.groupBy { it.group }
                    data class MenuGroupTitle(val group: String, val title: String)
                    val groupLabels = listOf(
                        MenuGroupTitle("AUTO", strings.langGroupAuto),
                        MenuGroupTitle("EU", strings.langGroupEu),
                        MenuGroupTitle("ASIA", strings.langGroupAsia),
                        MenuGroupTitle("OTHER", strings.langGroupOther),
                    )
                    val hasCloudProvider = ttsProvider != TtsProvider.LOCAL_DEVICE
                    // For a cloud provider this is always true. For the local device it depends on
                    // supportsAutoLanguage, and it only controls whether the AUTO group may
                    // appear.
                    val hasAnyLanguages = ttsProvider.supportsAutoLanguage() || hasCloudProvider
                    groupLabels.forEach { groupDef ->
                        val langsInGroup = grouped[groupDef.group]
                        if (langsInGroup.isNullOrEmpty()) return@forEach
                        // AUTO is hidden only when the local provider cannot detect language
                        // automatically.
                        if (!hasAnyLanguages && groupDef.group == "AUTO") return@forEach
                        // The local device lists only localSupported languages. Any other provider
                        // lists only entries marked mms.
                        val isLocal = ttsProvider == TtsProvider.LOCAL_DEVICE
                        val filteredGroup = langsInGroup.filter { lang ->
                            if (isLocal) lang.localSupported
                            else lang.mms && hasCloudProvider
                        }
                        // Groups left empty by the filter are skipped entirely, so no header is
                        // shown without items.
                        if (filteredGroup.isEmpty()) return@forEach
                        Text(
                            text = groupDef.title,
                            color = colors.secondaryText,
                            fontSize = 10.sp,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                        )
                        // The current language is matched by code, not by instance, and gets a
                        // check mark and the primary colour.
                        filteredGroup.forEach { lang ->
                            DropdownMenuItem(
                                onClick = {
                                    onSetReadingLanguage(lang)
                                    showLangMenu.value = false
                                    onActivity()
                                },
                                text = {
                                    Text(
                                        "${if (lang.code == readingLanguage.code) "✅ " else ""}${lang.flag} ${lang.nameRu}",
                                        color = if (lang.code == readingLanguage.code) colors.primary else colors.text,
                                        fontSize = 13.sp,
                                    )
                                },
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.width(4.dp))

            // 4) Выпадающий список провайдера голосов
            TtsProviderDropdown(
                ttsProvider,
                isAuthenticated,
                colors,
                { provider ->
                    onActivity()
                    // Without authentication a cloud provider is refused: the provider stays
                    // unchanged and only onCloudProviderBlocked runs. An accepted cloud provider
                    // is also set as the norm provider, while choosing the local device leaves the
                    // norm provider as it was.
                    if (provider.isCloud && !isAuthenticated) {
                        onCloudProviderBlocked()
                    } else {
                        onSetTtsProvider(provider)
                        if (provider.isCloud) onSetNormProvider(provider)
                    }
                },
                onActivity,
            )

            Spacer(modifier = Modifier.width(4.dp))

            // 5) Фоновая генерация книги — крайнее справа: крутится пока строится.
            val isBgGenRunning = bgBookGenState is com.NortaRel.ai.ui.viewmodel.BgBookGenState.Running
            // While running, the angle goes 0→360 every 1200 ms and restarts. A zero-length tween
            // snaps it back to 0 once generation stops, so the icon is not left tilted.
            val bgGenRotation by animateFloatAsState(
                targetValue = if (isBgGenRunning) 360f else 0f,
                animationSpec = if (isBgGenRunning)
                    infiniteRepeatable(animation = tween(durationMillis = 1200), repeatMode = RepeatMode.Restart)
                else tween(durationMillis = 0),
                label = "bgGenRotation",
            )
            IconButton(
                onClick = { onBgGen(); onActivity() },
                modifier = Modifier.size(28.dp),
            ) {
                Icon(
                    imageVector = if (isBgGenRunning) Icons.Filled.Sync else Icons.Filled.FlashOn,
                    contentDescription = null,
                    tint = if (isBgGenRunning) colors.primary else colors.secondaryText,
                    modifier = Modifier.size(18.dp).rotate(bgGenRotation),
                )
            }
        }

        HorizontalDivider(color = colors.divider.copy(alpha = 0.4f))

        // Chapter title (tiny grey)
        if (chapterTitle.isNotEmpty()) {
            // The title row is omitted when the chapter title is empty.
            Text(
                text = chapterTitle,
                fontSize = 11.sp,
                fontFamily = FontFamily.Serif,
                color = colors.secondaryText,
                maxLines = 1,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp),
            )
        }

        // Статус + счётчик абзацев — ОДНА СТРОКА
        val hadCacheHit = remember { mutableStateOf<Boolean?>(null) }
        // hadCacheHit stays null until the first value arrives. While audio loads, it mirrors
        // fromCache. After loading ends it keeps the last value seen during loading, so the status
        // line can still tell whether the finished load came from cache.
        LaunchedEffect(fromCache, isLoadingAudio) {
            if (isLoadingAudio) hadCacheHit.value = fromCache
            else if (hadCacheHit.value == null) hadCacheHit.value = fromCache
        }
        var dotStep by remember { mutableIntStateOf(0) }
        // The effect restarts whenever isLoadingAudio flips, which cancels the previous loop.
        // dotStep cycles 0,1,2,3 every 500 ms, giving "", ".", "..", "...". When loading stops,
        // dotStep keeps its last value.
        LaunchedEffect(isLoadingAudio) {
            if (isLoadingAudio) {
                dotStep = 0
                while (true) { delay(500); dotStep = (dotStep + 1) % 4 }
            }
        }
        val dots = ".".repeat(dotStep)

        // PreparingFirst shows its own message and Idle shows the play prompt. Every other status
        // shows the paragraph counter plus the cache label.
        val statusText = when (narrationStatus) {
            is NarrationStatus.PreparingFirst -> narrationStatus.message
            is NarrationStatus.Idle -> strings.pressPlayToNarrate
            else -> {
                val paragraphInfo = "$currentIndex из $totalParagraphs"
                // Order matters. During loading, a cache hit is shown ahead of the preparing text.
                // After loading, the remembered hadCacheHit decides, and null shows no label. For
                // example, paragraph 3 of 12 while loading without cache reads "3 из 12
                // подготовка..".
                val cacheLabel = when {
                    isLoadingAudio && fromCache -> "  ✓ Из кэша"
                    isLoadingAudio -> "  подготовка$dots"
                    hadCacheHit.value == true -> "  ✓ Из кэша"
                    hadCacheHit.value == false -> "  Генерация$dots"
                    else -> ""
                }
                "$paragraphInfo$cacheLabel"
            }
        }
        Text(
            text = statusText,
            color = colors.secondaryText,
            fontSize = 11.sp,
            modifier = Modifier.padding(horizontal = 16.dp),
        )

        // Управление: ⏪ ▶/⏸ ⏩ [👆] ⏹  — равномерно размазаны к краям экрана.
        // SpaceEvenly раскладывает пять блоков по равным зазорам от левого до правого
        // края, а не сжимает всё кучкой по центру.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // ⏪ Назад
            TextButton(onClick = onSkipBack) { Text("⏪", fontSize = 22.sp, color = colors.primary) }

            // ▶/⏸ Центральная кнопка
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .background(colors.primary, RoundedCornerShape(27.dp))
                    .clickable(onClick = onPlayPause),
                contentAlignment = Alignment.Center,
            ) {
                // While audio loads, a spinner replaces the play/pause icon, and the box remains
                // clickable.
                if (isLoadingAudio) CircularProgressIndicator(Modifier.size(24.dp), Color.White, strokeWidth = 2.dp)
                else Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, null, Modifier.size(30.dp), Color.White)
            }

            // ⏩ Вперёд
            TextButton(onClick = onSkipForward) { Text("⏩", fontSize = 22.sp, color = colors.primary) }

            // 👆 Режим касания
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(if (isTracking) colors.primary else Color.Transparent, RoundedCornerShape(18.dp))
                    .clickable(onClick = onToggleTracking),
                contentAlignment = Alignment.Center,
            ) {
                // The tracking button is filled with the primary colour while tracking is on.
                Icon(Icons.Filled.TouchApp, contentDescription = strings.trackingDesc, modifier = Modifier.size(22.dp),
                    tint = if (isTracking) Color.White else colors.secondaryText)
            }

            // ⏹ Стоп — крайняя правая кнопка
            IconButton(onClick = onStop) {
                Text("⏹", fontSize = 22.sp, color = colors.text)
            }
        }
    }
}
