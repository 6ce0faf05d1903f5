/*
 * Turns a vertical drag into a page choice by mapping page indices linearly onto an offset from 0
 * to maxOff, and flags whether a drag is in progress.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToInt

private suspend fun PointerInputScope.detectPageDrag(
    maxOff: Float,
    fsDragging: MutableState<Boolean>,
    total: State<Int>,
    curPage: State<Int>,
    accOff: MutableFloatState,
    fsDragPage: MutableIntState,
) {
    detectVerticalDragGestures(
        onDragStart = {
            fsDragging.value = true
            accOff.floatValue =
                if (total.value > 1)
                    curPage.value.toFloat() / (total.value - 1) * maxOff else 0f
            fsDragPage.intValue = curPage.value
        },
        onDragEnd    = { fsDragging.value = false },
        onDragCancel = { fsDragging.value = false },
        onVerticalDrag = { change, dy ->
            change.consume()
            accOff.floatValue = (accOff.floatValue + dy).coerceIn(0f, maxOff)
            fsDragPage.intValue =
                if (total.value > 1)
                    (accOff.floatValue / maxOff * (total.value - 1))
                        .roundToInt().coerceIn(0, total.value - 1)
                else 0
        },
    )
}
