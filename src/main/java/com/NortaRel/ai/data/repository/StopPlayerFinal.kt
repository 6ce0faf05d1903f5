/*
 * Stops the player; it must be prepared again before playing.
 */
package com.NortaRel.ai.data.repository

import androidx.media3.exoplayer.ExoPlayer

private suspend fun stopPlayerFinal(player: ExoPlayer) {
    player.stop()
}
