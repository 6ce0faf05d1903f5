package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel
import kotlinx.coroutines.CoroutineScope

// Inner content of the background generation dialog: provider, voice, language and cost
// controls, followed by the action buttons.
@Composable
private fun BackgroundGenerationDialogContent(
    rc: ReaderColors,
    showProviderDropdown: MutableState<Boolean>,
    localProvider: MutableState<String>,
    onSetTtsProvider: (String) -> Unit,
    costText: MutableState<String>,
    onVoicePickerRequest: () -> Unit,
    currentVoiceName: String,
    showLangDropdown: MutableState<Boolean>,
    localLang: MutableState<String>,
    availableLangs: List<String>,
    strings: AppStrings,
    isCalcLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    vm: ReaderViewModel,
    onSetNormProvider: (String) -> Unit,
    onSetReadingLanguage: (String) -> Unit,
    currentVoiceId: String,
    onDismiss: () -> Unit
) {
            Column(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // fillMaxWidth is needed for the centering to work, because the column aligns its
                // children to the start.
                Text("Фоновая генерация", fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif, color = rc.text, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(20.dp))

                // Провайдер TTS — dropdown
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The fixed 110 dp label width keeps the controls of all three rows aligned.
                    // The line break makes the long label wrap at a set point.
                    Text("Источник\nозвучивания", fontSize = 14.sp, fontFamily = FontFamily.Serif, color = rc.secondaryText, modifier = Modifier.width(110.dp))
                    // The Box holds both the button and its DropdownMenu so the menu opens
                    // anchored under the button rather than elsewhere in the dialog.
                    Box(modifier = Modifier.weight(1f)) {
                        OutlinedButton(
                            onClick = { showProviderDropdown.value = !showProviderDropdown.value },
                            modifier = Modifier.fillMaxWidth(),
                            border = BorderStroke(2.dp, rc.primary),
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            // Any provider key other than "yandex", "edge" or "lemonfox" is shown
                            // as "Google", so an unknown or empty key still gets a label instead
                            // of a blank button.
                            val label = when(localProvider.value) { "yandex" -> "Яндекс"; "edge" -> "Edge"; "lemonfox" -> "Lemon Fox AI"; else -> "Google" }
                            Text(label, fontFamily = FontFamily.Serif, modifier = Modifier.weight(1f))
                            Icon(Icons.Default.ArrowDropDown, null)
                        }
                        DropdownMenu(expanded = showProviderDropdown.value, onDismissRequest = { showProviderDropdown.value = false }, modifier = Modifier.background(rc.playerBg)) {
                            // Picking a provider takes effect at once through onSetTtsProvider,
                            // before OK is pressed. It also clears costText, because an estimate
                            // made for the previous provider would no longer match.
                            listOf("google" to "Google TTS (Gemini)", "yandex" to "Яндекс", "edge" to "Edge", "lemonfox" to "Lemon Fox AI").forEach { (key, label) ->
                                DropdownMenuItem(
                                    text = { Text(label, color = rc.text, fontFamily = FontFamily.Serif) },
                                    onClick = { localProvider.value = key; onSetTtsProvider(key); showProviderDropdown.value = false; costText.value = "" }
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))

                // Голос
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text("Голос", fontSize = 14.sp, fontFamily = FontFamily.Serif, color = rc.secondaryText, modifier = Modifier.width(110.dp))
                    // This button does not pick a voice itself. It hands off to
                    // onVoicePickerRequest and shows currentVoiceName exactly as passed in.
                    OutlinedButton(
                        onClick = { onVoicePickerRequest() },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text(currentVoiceName, fontFamily = FontFamily.Serif, modifier = Modifier.weight(1f))
                        Icon(Icons.Default.ArrowDropDown, null)
                    }
                }

                Spacer(Modifier.height(12.dp))

                // Язык
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text("Язык\nозвучивания", fontSize = 14.sp, fontFamily = FontFamily.Serif, color = rc.secondaryText, modifier = Modifier.width(110.dp))
                    Box(modifier = Modifier.weight(1f)) {
                        OutlinedButton(
                            onClick = { showLangDropdown.value = !showLangDropdown.value },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            Text(getLangLabel(localLang.value), fontFamily = FontFamily.Serif, modifier = Modifier.weight(1f))
                            Icon(Icons.Default.ArrowDropDown, null)
                        }
                        // The height cap keeps a long language list from filling the screen; items
                        // beyond 280 dp are reached by scrolling inside the menu.
                        DropdownMenu(expanded = showLangDropdown.value, onDismissRequest = { showLangDropdown.value = false }, modifier = Modifier.heightIn(max = 280.dp).background(rc.playerBg)) {
                            availableLangs.forEach { code ->
                                val label = getLangLabel(code)
                                // Unlike the provider, a language choice only updates localLang
                                // here and is passed on later through applySettings. Clearing
                                // costText drops an estimate made for the old language.
                                DropdownMenuItem(
                                    text = { Text(label, color = rc.text, fontFamily = FontFamily.Serif) },
                                    onClick = { localLang.value = code; showLangDropdown.value = false; costText.value = "" }
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))

                // Строка сметы стоимости
                Surface(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, rc.divider),
                    color = rc.playerBg.copy(alpha = 0.6f)
                ) {
                    Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.CenterStart) {
                        // Branch order matters here. The loading text wins even while an older
                        // estimate is still in costText, and an empty costText is read as "no
                        // estimate yet", which shows the prompt.
                        when {
                            isCalcLoading.value -> Text("Считаем...", fontSize = 14.sp, fontFamily = FontFamily.Serif, color = rc.secondaryText)
                            costText.value.isNotEmpty() -> Text(costText.value, fontSize = 14.sp, fontFamily = FontFamily.Serif, color = rc.text)
                            else -> Text("Нажмите «Рассчитать стоимость» для оценки", fontSize = 14.sp, fontFamily = FontFamily.Serif, color = rc.secondaryText)
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // Кнопки: Рассчитать стоимость + OK
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The estimate runs in the given scope and reports back only through
                    // isCalcLoading and costText, which the surface above displays.
                    OutlinedButton(
                        onClick = { calculateCost(scope, isCalcLoading, costText, vm, localProvider) },
                        shape = RoundedCornerShape(8.dp),
                        modifier = Modifier.weight(1f)
                    ) {
                        // The small 16 dp icon and the 12 sp two-line label let this button fit in
                        // half the row next to OK.
                        Icon(Icons.Default.AttachMoney, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Рассчитать\nстоимость", fontFamily = FontFamily.Serif, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 15.sp)
                    }
                    // The dialog's local provider and language states, the current voice id and
                    // onDismiss are all handed to applySettings, which decides what is saved and
                    // whether the dialog closes.
                    Button(
                        onClick = {
                            applySettings(
                                onSetTtsProvider, onSetNormProvider, onSetReadingLanguage, vm,
                                currentVoiceId, onDismiss,
                                localProvider, costText, localLang
                            )
                        },
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = rc.primary),
                        modifier = Modifier.weight(1f)
                    ) { Text("OK", fontFamily = FontFamily.Serif) }
                }
            }
}
