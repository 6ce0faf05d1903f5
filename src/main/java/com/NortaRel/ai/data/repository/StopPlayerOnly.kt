/*
 * Only stops the player, without clearing its playlist or releasing it.
 */
package com.NortaRel.ai.data.repository

import androidx.media3.exoplayer.ExoPlayer

private suspend fun stopPlayerOnly(player: ExoPlayer) {
    player.stop()
}
