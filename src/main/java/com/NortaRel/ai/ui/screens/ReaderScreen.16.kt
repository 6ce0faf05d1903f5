package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.ui.theme.ReaderColors

// Action column of a paragraph item: bookmark, read-from-here and regenerate rows,
// the last one with the paragraph's audio cache status.
@Composable
private fun ParagraphActionsList(
    onBookmark: () -> Unit,
    rc: ReaderColors,
    onReadFrom: () -> Unit,
    hasCachedAudio: Boolean,
    onRegenerate: () -> Unit,
    onLongPress: () -> Unit,
    s: AppStrings,
    cachedKb: Long
) {
    Column(modifier = Modifier.padding(4.dp)) {
        Row(
            modifier = Modifier.clickable(onClick = onBookmark)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description because the text beside it names the action.
            Icon(Icons.Filled.Bookmark, null, modifier = Modifier.size(18.dp), tint = rc.primary)
            Spacer(Modifier.width(10.dp))
            Text(s.bookmark, color = rc.text, fontSize = 15.sp)
        }
        HorizontalDivider(color = rc.divider)
        Row(
            modifier = Modifier.clickable(onClick = onReadFrom)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(18.dp), tint = rc.primary)
            Spacer(Modifier.width(10.dp))
            Text(s.readFromHere, color = rc.text, fontSize = 15.sp)
        }
        HorizontalDivider(color = rc.divider)
        Row(
            modifier = Modifier
                .clickable(enabled = hasCachedAudio, onClick = { onRegenerate(); onLongPress() })
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Filled.Refresh, null, modifier = Modifier.size(18.dp),
                tint = if (hasCachedAudio) rc.primary else rc.secondaryText.copy(alpha = 0.4f)
            )
            Spacer(Modifier.width(10.dp))
            // Weight lets the label column take the row's leftover width after the icon and
            // spacer.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Новая генерация",
                    color = if (hasCachedAudio) rc.text else rc.secondaryText.copy(alpha = 0.4f),
                    fontSize = 15.sp
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (hasCachedAudio) {
                        val accentGreen = Color(0xFF4CAF50)
                        Icon(
                            Icons.Filled.CheckCircle, null,
                            modifier = Modifier.size(11.dp), tint = accentGreen
                        )
                        Spacer(Modifier.width(3.dp))
                        Text(
                            "cache ${cachedKb / 1024} KB",
                            color = accentGreen, fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    } else {
                        // Without cached audio the label stays in place, struck through and faded,
                        // so the row keeps its height.
                        Text(
                            "cache",
                            color = rc.secondaryText.copy(alpha = 0.35f),
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace,
                            textDecoration = TextDecoration.LineThrough
                        )
                    }
                }
            }
        }
    }
}

// ─── Paragraph item ──────────────────────────────────────────────────────────

@Composable
fun PlayButton(
    status: ParagraphStatus,
    rc: com.NortaRel.ai.ui.theme.ReaderColors,
    modifier: Modifier = Modifier,
    playerState: com.NortaRel.ai.player.PlayerState = com.NortaRel.ai.player.PlayerState.IDLE,
    isCurrent: Boolean = false
) {
    // Order matters: a downloading paragraph shows no icon even while the player reports PLAYING
    // or PAUSED, and BUFFERING also clears the icon. Otherwise player state outranks the
    // paragraph's own status, so a PLAYING paragraph gets Pause whatever its status.
    val icon = when {
        status == ParagraphStatus.DOWNLOADING -> null
        playerState == com.NortaRel.ai.player.PlayerState.BUFFERING -> null
        playerState == com.NortaRel.ai.player.PlayerState.PLAYING -> Icons.Filled.Pause
        playerState == com.NortaRel.ai.player.PlayerState.PAUSED -> Icons.Filled.PlayArrow
        status == ParagraphStatus.READY -> Icons.Filled.PlayArrow
        status == ParagraphStatus.FAILED -> Icons.Filled.Refresh
        else -> Icons.Filled.PlayArrow
    }
    // Checked in a different order from the icon: player state comes before DOWNLOADING here, so a
    // downloading paragraph that is also PLAYING is described as "Пауза" while it shows no icon.
    val contentDesc = when {
        playerState == com.NortaRel.ai.player.PlayerState.PLAYING -> "Пауза"
        playerState == com.NortaRel.ai.player.PlayerState.PAUSED -> "Продолжить"
        status == ParagraphStatus.DOWNLOADING -> "Загрузка..."
        status == ParagraphStatus.FAILED -> "Повторить"
        else -> "Воспроизвести"
    }
    // PAUSED and PLAYING use the primary tint even when the status is not READY.
    val tint = when {
        status == ParagraphStatus.READY || playerState == com.NortaRel.ai.player.PlayerState.PAUSED || playerState == com.NortaRel.ai.player.PlayerState.PLAYING -> rc.primary
        status == ParagraphStatus.FAILED -> rc.error
        else -> rc.secondaryText
    }
    // Despite the name, this alpha dims the icon tint, not the circle background; the background
    // always uses the opaque rc.card.
    val bgAlpha = if (status == ParagraphStatus.READY || playerState == com.NortaRel.ai.player.PlayerState.PAUSED || playerState == com.NortaRel.ai.player.PlayerState.PLAYING) 1f else 0.7f
    Box(
        modifier = Modifier.size(48.dp).background(rc.card, RoundedCornerShape(24.dp)),
        contentAlignment = Alignment.Center
    ) {
        // Buffering shows the spinner whether or not this is the current paragraph. A download
        // shows it only for non-current ones, so a current DOWNLOADING paragraph that isn't
        // buffering leaves the circle empty, because its icon is null.
        if (playerState == com.NortaRel.ai.player.PlayerState.BUFFERING) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = rc.primary,
                strokeWidth = 2.5.dp
            )
        } else if (status == ParagraphStatus.DOWNLOADING && !isCurrent) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = rc.primary,
                strokeWidth = 2.5.dp
            )
        } else if (icon != null) {
            Icon(icon, contentDesc, tint = tint.copy(alpha = bgAlpha), modifier = Modifier.size(26.dp))
        }
    }
}

// ─── Shared ──────────────────────────────────────────────────────────────────

@Composable
private fun ErrorCard(message: String, onBack: () -> Unit, rc: com.NortaRel.ai.ui.theme.ReaderColors) {
    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Назад", tint = rc.primary) }
        }
        // Inside the outer Column, fillMaxSize takes only the height left under the back row, so
        // the message is centred in that space.
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Icon(Icons.Filled.Error, null, tint = rc.error, modifier = Modifier.size(48.dp))
            Spacer(Modifier.height(16.dp))
            Text(message, color = rc.text, fontSize = 15.sp)
        }
    }
}
