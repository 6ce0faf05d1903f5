package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.ui.theme.ReaderColors

// Click handlers and content of the background generation dialog's provider button,
// provider menu, voice name button and language dropdown.

private fun openProviderDropdown(showProviderDropdown: MutableState<Boolean>) {
    showProviderDropdown.value = true
}

@Composable
private fun RowScope.ProviderButtonContent(rc: ReaderColors, localProvider: MutableState<TtsProvider>) {
    // Long provider names are clipped rather than ellipsized. weight(1f) keeps room for the arrow.
    Text(
        text = localProvider.value.displayName,
        modifier = Modifier.weight(1f),
        color = rc.primary,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Serif,
        softWrap = false,
        maxLines = 1
    )
    Icon(
        imageVector = Icons.Filled.ArrowDropDown,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = rc.primary
    )
}

private fun closeProviderDropdown(showProviderDropdown: MutableState<Boolean>) {
    showProviderDropdown.value = false
}

@Composable
private fun ColumnScope.ProviderMenuItems(
    onSetTtsProvider: (TtsProvider) -> Unit,
    rc: ReaderColors,
    localProvider: MutableState<TtsProvider>,
    showProviderDropdown: MutableState<Boolean>,
    costText: MutableState<String>
) {
    // Menu items appear in this fixed order, and only these three providers can be picked here.
    val providers = listOf(
        TtsProvider.ELEVEN_LABS,
        TtsProvider.SPEECH_KIT,
        TtsProvider.LOCAL_DEVICE
    )
    for (entry in providers) {
        // Keyed on the entry and the callback, so each item keeps the same click lambda across
        // recompositions. The MutableState holders are read when the item is clicked, not when the
        // lambda is created.
        val onClick = remember(entry.ordinal, onSetTtsProvider) {
            {
                // The local selection is set before the callback, so the check mark moves to the
                // clicked item even if the callback never writes back.
                localProvider.value = entry
                onSetTtsProvider(entry)
                showProviderDropdown.value = false
                // Choosing on-device speech shows a note that it creates no cloud background
                // generation. Any other provider clears the text to empty.
                costText.value =
                    if (entry == TtsProvider.LOCAL_DEVICE) "Озвучивание на устройстве не создаёт облачную фоновую генерацию." else ""
            }
        }
        // The selected provider is marked with a check mark.
        val trailingIcon: (@Composable () -> Unit)? =
            if (entry == localProvider.value)
                {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = rc.primary
                    )
                }
            else null
        DropdownMenuItem(
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(text = entry.displayName, color = rc.text, fontFamily = FontFamily.Serif)
                    Text(text = entry.description, color = rc.secondaryText, fontSize = 11.sp)
                }
            },
            onClick = onClick,
            trailingIcon = trailingIcon
        )
    }
}

private fun openVoicePicker(onVoicePickerRequest: () -> Unit) {
    onVoicePickerRequest()
}

@Composable
private fun RowScope.VoiceNameContent(currentVoiceName: String, rc: ReaderColors) {
    // An empty name shows a prompt to choose a voice instead of a blank button.
    val s =
        if (currentVoiceName.isEmpty())
            "Выберите голос"
        else currentVoiceName
    // Long voice names end in an ellipsis on one line.
    Text(
        text = s,
        modifier = Modifier.weight(1f),
        color = rc.text,
        fontFamily = FontFamily.Serif,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
    Icon(
        imageVector = Icons.Filled.ArrowDropDown,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = rc.secondaryText
    )
}

private fun openLangDropdown(showLangDropdown: MutableState<Boolean>) {
    showLangDropdown.value = true
}
