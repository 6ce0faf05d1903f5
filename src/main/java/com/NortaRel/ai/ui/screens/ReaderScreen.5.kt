package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

// ── Вспомогательные функции ───────────────────────────────────────────────────

/** Убирает маркеры \u0001TITLE:...\u0001 из ячейки параграфа */
private fun cleanText(para: String): String =
    if (para.startsWith("\u0001TITLE:")) para.removePrefix("\u0001TITLE:").removeSuffix("\u0001")
    else para

/** Закрывает текущую страницу: переносит буфер в результат и сбрасывает занятую высоту. */
private fun flushPage(
    pageBuf: Ref.ObjectRef<MutableList<Pair<Int, String>>>,
    result: MutableList<Pair<Int, List<Pair<Int, String>>>>,
    pageFirstIdx: Ref.IntRef,
    usedPx: Ref.FloatRef,
) {
    // An empty buffer produces no page, so flushing twice in a row never adds a blank page and
    // leaves usedPx as it is.
    if (pageBuf.element.isNotEmpty()) {
        // toList copies the buffer, so the stored page no longer changes when the buffer changes.
        result.add(pageFirstIdx.element to pageBuf.element.toList())
        pageBuf.element = ArrayList()
        usedPx.element = 0f
    }
}

/** Кол-во физических строк текста при заданной ширине (не меньше 1). */
private fun measurePhysicalLines(
    textMeasurer: TextMeasurer,
    titleStyle: TextStyle,
    pageStyle: TextStyle,
    availW: Int,
    text: String,
    isTitle: Boolean,
): Int {
    val layout: TextLayoutResult = textMeasurer.measure(
        text = AnnotatedString(text),
        style = if (isTitle) titleStyle else pageStyle,
        constraints = Constraints(maxWidth = availW),
    )
    // Empty text still counts as one line.
    return layout.lineCount.coerceAtLeast(1)
}

/** Индекс символа, на котором заканчивается видимая часть строки [lineIdx]. */
private fun getLineEnd(
    textMeasurer: TextMeasurer,
    titleStyle: TextStyle,
    pageStyle: TextStyle,
    availW: Int,
    text: String,
    isTitle: Boolean,
    lineIdx: Int,
): Int {
    val layout: TextLayoutResult = textMeasurer.measure(
        text = AnnotatedString(text),
        style = if (isTitle) titleStyle else pageStyle,
        constraints = Constraints(maxWidth = availW),
    )
    // With visibleEnd = true, trailing whitespace at the wrap point is left out of the returned
    // index.
    return layout.getLineEnd(lineIdx, visibleEnd = true)
}

/** Высота фрагмента текста в пикселях; заголовок измеряется с выравниванием по центру. */
private fun measureChunkHeightPx(
    titleStyle: TextStyle,
    pageStyle: TextStyle,
    textMeasurer: TextMeasurer,
    availW: Int,
    text: String,
    isTitle: Boolean,
): Float {
    val style = if (isTitle) titleStyle.copy(textAlign = TextAlign.Center) else pageStyle
    val layout: TextLayoutResult = textMeasurer.measure(
        text = AnnotatedString(text),
        style = style,
        constraints = Constraints(maxWidth = availW),
    )
    return layout.size.height.toFloat()
}

/** Кол-во страниц = размер списка страниц. */
internal fun pageCount(allPages: List<*>) = allPages.size

/** Обработчик тапа по зоне экрана: экран делится на сетку 3×3,
 *  левая и правая средние ячейки листают страницы, остальные передаются в [tapZone].
 */
private fun handleZoneTap(
    scope: CoroutineScope,
    tapZone: (Float, Float) -> Unit,
    pagerState: PagerState,
    isTracking: MutableState<Boolean>,
    offset: Offset,
    size: IntSize,
) {
    // The tap is scaled to a column 0..2. For example, x=540 on a width of 1080 gives 1.5, which
    // is column 1. coerceIn keeps a tap on the far edge (ratio 1.0, giving 3) in the last cell.
    val col = (offset.x / size.width  * 3f).toInt().coerceIn(0, 2)
    val row = (offset.y / size.height * 3f).toInt().coerceIn(0, 2)
    // Only the side cells of the middle row turn pages. Every other cell, the centre included,
    // passes the tap's y and the screen height to tapZone.
    when {
        col == 0 && row == 1 -> scope.launch {
            isTracking.value = false
            // Clamped at 0, so a tap on the first page stays on it.
            pagerState.animateScrollToPage((pagerState.currentPage - 1).coerceAtLeast(0))
        }
        col == 2 && row == 1 -> scope.launch {
            isTracking.value = false
            pagerState.animateScrollToPage(pagerState.currentPage + 1)
        }
        else -> tapZone(offset.y, size.height.toFloat())
    }
}
