/*
 * Builds a pointer-input block that turns a long press into the index of the paragraph under the
 * finger and passes short taps to handleZoneTap with the component size. It finds the paragraph by
 * walking the page elements in order and adding up the pixel height of each one, re-measuring text
 * with the given styles and width. The chosen index is written to both longPressedParaIndex and
 * longPressedReadFromIndex, and the press's Y is kept in longPressedOffsetY. The result is only
 * right when these heights match the drawn page.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Constraints

/**
 * If elements is empty or the tap falls below the last element, foundIdx stays at firstParaIndex.
 */
internal fun paragraphLongPressHandler(firstParaIndex: Int, elements: List<Pair<Int, String>>, spacingBeforeTitlePx: Float, lineHeightPx: Float, imgLines: Int, spacingAfterPx: Float, titleStyle: androidx.compose.ui.text.TextStyle, pageStyle: androidx.compose.ui.text.TextStyle, textMeasurer: androidx.compose.ui.text.TextMeasurer, availW: Int, longPressedParaIndex: androidx.compose.runtime.MutableIntState, longPressedReadFromIndex: androidx.compose.runtime.MutableIntState, longPressedOffsetY: androidx.compose.runtime.MutableFloatState, handleZoneTap: (androidx.compose.ui.geometry.Offset, androidx.compose.ui.unit.IntSize) -> Unit): suspend androidx.compose.ui.input.pointer.PointerInputScope.() -> Unit = {
                    detectTapGestures(
                        onLongPress = { offset ->
                            // Стратегия: проходим по всем элементам страницы
                            // и вычисляем кумулятивную высоту — выбираем параграф,
                            // в зависимости от того, где находится тап по Y.
                            val tapY = offset.y;
                            var pixelsAcc = 0f;
                            var foundIdx = firstParaIndex;
                            for ((elPos, elPair) in elements.withIndex()) {
                                val (elParaIdx, elStr) = elPair;
                                val isT = elStr.startsWith("\u0001TITLE:");
                                val isIm = elStr.startsWith("\u0000IMG:");
                                // Spacing before a title counts only when the title is not the
                                // first element on the page.
                                val extraBefore = if (isT && elPos > 0) spacingBeforeTitlePx else 0f;
                                val elPx = if (isIm) {
                                    imgLines.let {
                                        // An image takes a fixed number of lines. For example, 5
                                        // lines at 40 px plus 12 px spacing gives 212 px.
                                        lineHeightPx * imgLines + spacingAfterPx
                                    }
                                } else {
                                    // The markers are stripped so only the visible title text is
                                    // measured.
                                    val cleanT = if (isT) elStr.removePrefix("\u0001TITLE:").removeSuffix("\u0001") else elStr;
                                    val devStyle = if (isT) titleStyle.copy(textAlign = androidx.compose.ui.text.style.TextAlign.Center) else pageStyle;
                                    // Capping the width at availW makes the text wrap as it does
                                    // on the page, so the measured height includes the wrapped
                                    // lines.
                                    val lay = textMeasurer.measure(text = AnnotatedString(cleanT), style = devStyle, constraints =
                                    Constraints(maxWidth = availW));
                                    (lay.size.height + extraBefore + spacingAfterPx)
                                };
                                // The comparison is strict, so a tap exactly on a boundary goes to
                                // the next element. With heights 100 and 150, a tap at 99 picks
                                // the first element and a tap at 100 picks the second.
                                if (tapY < pixelsAcc + elPx) {
                                    foundIdx = elParaIdx;
                                    break
                                };
                                pixelsAcc += elPx
                            };
                            longPressedParaIndex.intValue = foundIdx;
                            longPressedReadFromIndex.intValue = foundIdx;
                            longPressedOffsetY.floatValue = offset.y
                        },
                        onTap = { offset -> handleZoneTap(offset, size) }
                    )
                }
