package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.ui.theme.ReaderColors

/** Карточка «Озвучивание книги: N / M — Стоп» с полосой прогресса.
 *  Кнопка «Стоп» вызывает onCancel. */
@Composable
private fun BgGenCard(done: Int, total: Int, rc: ReaderColors, onCancel: () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), color = rc.surface, shadowElevation = 4.dp) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Озвучивание книги: $done / $total",
                    color = rc.text,
                    fontSize = 13.sp
                )
                // The card does not hide itself or reset its counts; the caller must do that
                // through onCancel.
                TextButton(onClick = onCancel) { Text("Стоп", color = rc.primary) }
            }
            // A total of zero gives 0f instead of dividing by zero, so the bar shows empty rather
            // than NaN. For example, done 3 of total 12 gives 0.25. The value is recomputed
            // whenever done or total changes.
            val progress = remember(total, done) { if (total > 0) done.toFloat() / total else 0f }
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth(),
                color = rc.primary,
                trackColor = rc.divider
            )
        }
    }
}
