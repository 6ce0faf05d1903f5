/*
 * Builds the same tap-only block as zoneTapHandler: each tap goes to handleZoneTap with its offset
 * and the size of the pointer area.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures

internal fun zoneTapHandler2(handleZoneTap: (androidx.compose.ui.geometry.Offset, androidx.compose.ui.unit.IntSize) -> Unit): suspend androidx.compose.ui.input.pointer.PointerInputScope.() -> Unit = {
                                detectTapGestures(onTap = { offset -> handleZoneTap(offset, size) })
                            }
