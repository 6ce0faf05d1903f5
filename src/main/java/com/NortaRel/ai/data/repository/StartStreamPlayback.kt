package com.NortaRel.ai.data.repository

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

private suspend fun startStreamPlayback(
    player: ExoPlayer,
    url: String,
    audioPlayer: AudioPlayer
) {
    // 1) Полностью прерываем текущее воспроизведение, очищаем плейлист и сбрасываем плеер
    player.stop()
    player.clearMediaItems()

    // 2) Загружаем новый элемент
    val mediaItem = MediaItem.fromUri(url)
    player.setMediaItem(mediaItem)
    // prepare() runs in both branches, so the new stream starts buffering even while manual pause
    // keeps it silent.
    player.prepare()

    // 3) Если ручная пауза — не воспроизводим
    if (audioPlayer.manuallyPaused) {
        player.pause()
    } else {
        player.play()
    }
}
