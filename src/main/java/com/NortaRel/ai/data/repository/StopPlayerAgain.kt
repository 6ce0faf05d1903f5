/*
 * Stops the given player, which moves it to the idle state.
 */
package com.NortaRel.ai.data.repository

import androidx.media3.exoplayer.ExoPlayer

private suspend fun stopPlayerAgain(player: ExoPlayer) {
    player.stop()
}
