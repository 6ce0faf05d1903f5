package com.NortaRel.ai.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.foundation.gestures.detectTapGestures
import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.data.model.BookMeta
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.NarrationStatus
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel
import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

// Одна страница пейджера ридера: обложка, аннотация или абзацы с номером страницы внизу
@Composable
fun PagerScope.readerPage(
    allPages: List<Pair<Int, List<Pair<Int, String>>>>,
    handleZoneTap: (Float, Float) -> Unit,
    rc: ReaderColors,
    sidePad: Dp,
    topPad: Dp,
    longPressedParaIndex: MutableIntState,
    bookMeta: State<BookMeta?>,
    pageStyle: TextStyle,
    density: Density,
    spacingBeforeTitlePx: Float,
    lineHeightPx: Float,
    spacingAfterPx: Float,
    titleStyle: TextStyle,
    textMeasurer: TextMeasurer,
    availW: Int,
    footerPad: Dp,
    availH: Int,
    imgLines: Int,
    longPressedReadFromIndex: MutableIntState,
    longPressedOffsetY: MutableFloatState,
    imgHeightDp: Dp,
    narrationStatus: State<NarrationStatus>,
    currentParaIndex: State<Int>,
    frozenTopPad: Ref.FloatRef,
    bmPrefs: SharedPreferences,
    pagerState: PagerState,
    vm: ReaderViewModel,
    displayParagraphs: State<List<String>>,
    bookmarks: SnapshotStateList<Int>,
    showBookmarkToast: MutableState<Boolean>,
    s: AppStrings,
    pendingNarrationPage: MutableIntState,
    readerFont: MutableState<ReaderFont>,
    pageIdx: Int
) {
    val pageData = allPages.getOrElse(pageIdx) { Pair(0, emptyList()) }
    val pageStartIdx = pageData.first
    val pageParas = pageData.second
    val pageEndIdx = pageParas.lastOrNull()?.first ?: pageStartIdx

    val longPressedIdxForPage = longPressedParaIndex.intValue
    val thisPageHasLongPress = longPressedIdxForPage in pageStartIdx..pageEndIdx

    // Страница — чистая обложка (маркер ""): показываем обложку на всём фоне устройства
    if (pageParas.firstOrNull()?.second == "") {
        val coverBmp = remember(bookMeta.value?.coverBase64) {
            bookMeta.value?.coverBase64?.takeIf { it.isNotEmpty() }?.let {
                runCatching {
                    val bytes = Base64.decode(it, Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                }.getOrNull()
            }
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .pointerInput(Unit) {
                    detectTapGestures { offset -> handleZoneTap(offset.x, offset.y) }
                },
            contentAlignment = Alignment.Center
        ) {
            if (coverBmp != null) {
                Image(
                    bitmap = coverBmp,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }
        return
    }

    // Страница аннотации (маркер ""): показываем весь текст аннотации без ограничений
    if (pageParas.firstOrNull()?.second == "") {
        val annotation = bookMeta.value?.annotation ?: ""
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(rc.background)
                .padding(horizontal = sidePad)
                .padding(top = topPad)
                .pointerInput(Unit) {
                    detectTapGestures { offset -> handleZoneTap(offset.x, offset.y) }
                },
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                annotation,
                modifier = Modifier.fillMaxWidth(),
                color = rc.text,
                style = pageStyle
            )
        }
        return
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sidePad)
                .padding(top = topPad)
                .height(with(density) { availH.toDp() })
                .clipToBounds()
                .pointerInput(pageIdx) {
                    detectTapGestures { offset -> handleZoneTap(offset.x, offset.y) }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Группируем абзацы: иллюстрации — отдельными блоками,
            // подряд идущий текст — общим блоком
            data class PageGroup(val isImg: Boolean, val items: List<Pair<Int, String>>, val groupStartIdx: Int)
            val groups = mutableListOf<PageGroup>()
            var textGroup = mutableListOf<Pair<Int, String>>()
            var groupStart = pageStartIdx
            for ((paraIdx, text) in pageParas) {
                when {
                    text.startsWith("") -> {
                        if (textGroup.isNotEmpty()) {
                            groups += PageGroup(false, textGroup.toList(), groupStart)
                            textGroup = mutableListOf()
                        }
                        groups += PageGroup(true, listOf(paraIdx to text), paraIdx)
                    }
                    else -> {
                        if (textGroup.isEmpty()) groupStart = paraIdx
                        textGroup += paraIdx to text
                    }
                }
            }
            if (textGroup.isNotEmpty()) groups += PageGroup(false, textGroup.toList(), groupStart)

            for (group in groups) {
                when {
                    group.isImg -> {
                        val b64 = group.items.first().second
                            .removePrefix("").removeSuffix("")
                        val imgBmp = remember(b64) {
                            runCatching {
                                val bytes = Base64.decode(b64, Base64.DEFAULT)
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                            }.getOrNull()
                        }
                        if (imgBmp != null) {
                            Image(
                                bitmap = imgBmp,
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(imgHeightDp),
                                contentScale = ContentScale.Fit
                            )
                        } else {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(imgHeightDp)
                                    .background(rc.divider, RoundedCornerShape(4.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("[ иллюстрация ]", color = rc.secondaryText, fontSize = 11.sp)
                            }
                        }
                    }
                    else -> {
                        val isSpeaking = narrationStatus.value.let {
                            it is NarrationStatus.Playing || it is NarrationStatus.PreparingFirst
                        }
                        val currentIdx = currentParaIndex.value
                        val longPressedIdx = longPressedParaIndex.intValue
                        val highlightBg = rc.highlight.copy(alpha = 0.55f)
                        val longPressBg = rc.primary.copy(alpha = 0.15f)
                        // Если текущий абзац не в этом блоке, подсвечиваем первый абзац после него,
                        // а если такого нет — последний абзац блока
                        val highlightIdx = if (isSpeaking) {
                            val pageIndices = group.items.map { it.first }
                            if (currentIdx in pageIndices) currentIdx
                            else pageIndices.firstOrNull { it > currentIdx } ?: pageIndices.lastOrNull() ?: -1
                        } else -1
                        group.items.forEachIndexed { innerIdx, (paraIdx, text) ->
                            val isThisPara = isSpeaking && paraIdx == highlightIdx
                            val isLongPressed = paraIdx == longPressedIdx
                            val isTitle = text.startsWith("")
                            if (isTitle) {
                                Spacer(Modifier.height(if (innerIdx > 0) with(density) { spacingBeforeTitlePx.toDp() } else 0.dp))
                                Text(
                                    text.removePrefix("").removeSuffix(""),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(if (isLongPressed) longPressBg else Color.Transparent, RoundedCornerShape(3.dp)),
                                    style = titleStyle.copy(
                                        color = if (isThisPara) rc.highlight else rc.text,
                                        textAlign = TextAlign.Center
                                    )
                                )
                            } else {
                                val paraBg = when {
                                    isLongPressed -> longPressBg
                                    isThisPara    -> highlightBg
                                    else          -> Color.Transparent
                                }
                                Text(
                                    text = text,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(paraBg, RoundedCornerShape(3.dp)),
                                    color = rc.text,
                                    style = pageStyle
                                )
                            }
                            // Отступ после каждого абзаца / заголовка — включая последний на странице
                            Spacer(Modifier.height(with(density) { spacingAfterPx.toDp() }))
                        }
                    }
                }
            }

            // Поповер — один экземпляр на страницу (якорится к Column, не к конкретному абзацу)
            if (thisPageHasLongPress) Popup(
                alignment = Alignment.TopCenter,
                // Смещение попапа на 8dp выше нажатого абзаца
                offset = IntOffset(0, (frozenTopPad.element + longPressedOffsetY.floatValue - with(density) { 8.dp.toPx() }).toInt()),
                onDismissRequest = { longPressedParaIndex.intValue = -1 },
                properties = PopupProperties(focusable = false)
            ) {
                popupContent(
                    rc = rc,
                    firstParaIndex = pageStartIdx,
                    bmPrefs = bmPrefs,
                    allPages = allPages,
                    pagerState = pagerState,
                    vm = vm,
                    displayParagraphs = displayParagraphs,
                    bookmarks = bookmarks,
                    showBookmarkToast = showBookmarkToast,
                    longPressedParaIndex = longPressedParaIndex,
                    s = s,
                    longPressedReadFromIndex = longPressedReadFromIndex,
                    pendingNarrationPage = pendingNarrationPage
                )
            }
        }

        // Номер страницы
        Text(
            (pageIdx + 1).toString() + "" + allPages.size,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = footerPad - 16.dp),
            color = rc.secondaryText.copy(alpha = 0.5f),
            fontSize = 11.sp,
            fontFamily = readerFont.value.family
        )
    }
}
