/*
 * Draws a two-tile picker that switches between page and scroll reading, driven by shared
 * MutableState holders for the mode and for the settings panel's visibility. Each tile reads the
 * current mode to decide its highlight and writes both holders when clicked. The private helpers
 * below either forward a cancel request to the view model or return their offset argument
 * unchanged.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.PdfReaderViewModel

// Reading-mode picker shown in the settings panel; choosing a mode also closes the panel.
@Composable
internal fun settingsSection(
    rc: ReaderColors,
    readingMode: MutableState<ReadingMode>,
    showSettings: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Режим просмотра",
            color = rc.secondaryText,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(6.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The order of these pairs sets the left-to-right order of the tiles; each pair holds
            // the mode a tile selects and the label it shows.
            val options = listOf(
                ReadingMode.PAGE to "Страницы",
                ReadingMode.SCROLL to "Прокрутка"
            )
            // For each option, selected compares the mode read through readReadingMode with that
            // option, so exactly one tile is highlighted when the current mode is PAGE or SCROLL.
            options.forEach { (mode, label) ->
                val selected = readingMode.readReadingMode == mode
                // weight(1f) gives both tiles an equal share of the row width; the unselected tile
                // gets a 0.dp border and the plain surface colour, while the selected one gets a
                // 2.dp primary outline and a fill of primary at 10% alpha.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .clickable {
                            readingMode.writeReadingMode(mode)
                            showSettings.writeShowSettings(false)
                        }
                        .border(
                            width = if (selected) 2.dp else 0.dp,
                            color = rc.primary,
                            shape = RoundedCornerShape(8.dp)
                        ),
                    shape = RoundedCornerShape(8.dp),
                    color = if (readingMode.readReadingMode == mode)
                        rc.primary.copy(alpha = 0.1f)
                    else rc.surface
                ) {
                    Text(
                        text = label,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        color = rc.text,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

/**
 * Passes the request straight to cancelBackgroundBookGeneration with no state change of its own.
 */
private fun cancelBackgroundGeneration(vm: PdfReaderViewModel) {
    vm.cancelBackgroundBookGeneration()
}

/**
 * Returns its argument unchanged, so enterOffset(120) is 120; exitOffset below behaves the same
 * way.
 */
private fun enterOffset(offset: Int): Int = offset

private fun exitOffset(offset: Int): Int = offset
