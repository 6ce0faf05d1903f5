/*
 * Captures the player's status as one fixed-order list of longs.
 */
package com.NortaRel.ai.data.repository

import androidx.media3.exoplayer.ExoPlayer

private suspend fun playerSnapshot(player: ExoPlayer): List<Long> {
    // Order: playback state, position in ms, duration in ms, then 1 if playing else 0.
    return listOf(
        player.playbackState.toLong(),
        player.currentPosition,
        player.duration,
        if (player.isPlaying) 1L else 0L
    )
}
