/*
 * Moves the audio player to the given page, and does nothing if there is no player.
 */
package com.NortaRel.ai.ui.viewmodel

internal fun seekToPage(model: PdfReaderViewModel, index: Int) {
    model.audioPlayer?.seekTo(index)
}
