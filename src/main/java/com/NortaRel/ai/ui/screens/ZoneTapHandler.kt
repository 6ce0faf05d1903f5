/*
 * Builds a pointer-input block that sends each tap to handleZoneTap with the tap offset and the
 * current size of the pointer area, and ignores long presses.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures

internal fun zoneTapHandler(handleZoneTap: (androidx.compose.ui.geometry.Offset, androidx.compose.ui.unit.IntSize) -> Unit): suspend androidx.compose.ui.input.pointer.PointerInputScope.() -> Unit = {
                            detectTapGestures(onTap = { offset -> handleZoneTap(offset, size) })
                        }
