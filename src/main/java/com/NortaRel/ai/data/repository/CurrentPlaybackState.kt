/*
 * Reads the player's current playback state constant, such as idle, buffering, ready or ended.
 */
package com.NortaRel.ai.data.repository

import androidx.media3.exoplayer.ExoPlayer

private suspend fun currentPlaybackState(player: ExoPlayer): Int {
    return player.playbackState
}
