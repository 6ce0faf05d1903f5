/*
 * Stops playback, leaving the player idle but keeping its media items.
 */
package com.NortaRel.ai.data.repository

import androidx.media3.exoplayer.ExoPlayer

private suspend fun stopPlayer(player: ExoPlayer) {
    player.stop()
}
