package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.data.model.NormalizationProvider
import com.NortaRel.ai.data.model.ReadingLanguage
import com.NortaRel.ai.data.model.ReadingLanguages
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.ui.theme.ReaderColors

// ═════════════════════════════════════════════════════════════════════════════
// CLEAN READER PLAYER
// ─────────────────────────────────────────────────────────────────────────────

fun progressIdentity(progress: Float): Float = progress
/**
 * The picker or favorite callback always runs before onActivity.
 */
fun voicePickerAndActivity(onVoicePicker: () -> Unit, onActivity: () -> Unit) { onVoicePicker(); onActivity() }
fun voicePicker(onVoicePicker: () -> Unit) { onVoicePicker() }
fun toggleFavoriteAndActivity(onToggleFavorite: () -> Unit, onActivity: () -> Unit) { onToggleFavorite(); onActivity() }
/** Favorite heart icon, filled and red when the book is a favorite. */
@Composable
fun FavoriteIcon(isFavorite: Boolean, rc: ReaderColors) {
    // A null content description leaves this icon unannounced by accessibility services, because
    // the heart only mirrors state.
    Icon(
        if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
        null,
        Modifier.size(16.dp),
        tint = if (isFavorite) Color(0xFFE53935) else rc.secondaryText,
    )
}

/**
 * The menu state is set before activity is reported, in both the open and close helpers.
 */
fun openLangMenuAndActivity(onActivity: () -> Unit, showLangMenu: MutableState<Boolean>) {
    setShowLangMenu(showLangMenu, true)
    onActivity()
}

fun closeLangMenuAndActivity(onActivity: () -> Unit, showLangMenu: MutableState<Boolean>) {
    setShowLangMenu(showLangMenu, false)
    onActivity()
}

/**
 * Reading-language menu items. The selected language gets a check mark as
 * trailing icon; a divider follows the "original" and "ru" entries.
 */
@Composable
fun ColumnScope.LanguageMenuItems(
    ttsProvider: TtsProvider,
    readingLanguage: ReadingLanguage,
    onActivity: () -> Unit,
    onSetReadingLanguage: (ReadingLanguage) -> Unit,
    rc: ReaderColors,
    s: AppStrings,
    showLangMenu: MutableState<Boolean>,
) {
    // With SPEECH_KIT only the original, Russian and English entries are offered.
    val availableLangs: List<com.NortaRel.ai.data.model.ReadingLanguage> =
        when (ttsProvider) {
            // The filter keeps the order of ReadingLanguages.ALL. If the current reading language
            // is filtered out, no entry gets a check mark.
            TtsProvider.SPEECH_KIT -> ReadingLanguages.ALL.filter {
                it.code == "original" ||
                it.code == "ru" ||
                it.code == "en"
            }
            else -> ReadingLanguages.ALL
        }

    availableLangs.forEach { lang ->
        val sel = lang.code == readingLanguage.code
        DropdownMenuItem(
            { LanguageFlagRow(lang, s, sel, rc) },
            onClick = remember(lang, onActivity, onSetReadingLanguage) { { selectLanguage(onActivity, onSetReadingLanguage, lang, showLangMenu) } },
            trailingIcon = if (sel) {
                { CheckIcon(rc) }
            } else null,
        )
        // These dividers set the "original" and "ru" entries apart from the rest. The same rule
        // applies to the shorter SPEECH_KIT list.
        if (lang.code == "original" || lang.code == "ru") {
            HorizontalDivider(thickness = 0.5.dp, color = rc.divider)
        }
    }
}

/**
 * Flag + label row of a language menu item. The selected language is drawn
 * in the primary color and semi-bold.
 */
@Composable
fun LanguageFlagRow(lang: ReadingLanguage, s: AppStrings, sel: Boolean, rc: ReaderColors) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text(lang.flag, fontSize = 16.sp); Spacer(Modifier.width(8.dp))
        // The "original" entry shows the localized label from AppStrings, since it has no native
        // name of its own.
        Text(
            if (lang.code == "original") s.langOriginal else lang.nameNative,
            color = if (sel) rc.primary else rc.text,
            fontSize = 13.sp, fontFamily = FontFamily.Serif,
            fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * Order: activity first, then the new language, and the menu closes last.
 */
fun selectLanguage(
    onActivity: () -> Unit,
    onSetReadingLanguage: (ReadingLanguage) -> Unit,
    lang: ReadingLanguage,
    showLangMenu: MutableState<Boolean>,
) {
    onActivity()
    onSetReadingLanguage(lang)
    setShowLangMenu(showLangMenu, false)
}

@Composable
fun CheckIcon(rc: ReaderColors) {
    Icon(
        Icons.Filled.Check,
        null,
        Modifier.size(14.dp),
        tint = rc.primary,
    )
}

/**
 * Handles a provider pick. A cloud provider chosen while not authenticated
 * calls [onCloudProviderBlocked] instead of selecting it. Otherwise the
 * normalization provider is set to the chosen provider's default before
 * the TTS provider itself is switched.
 */
fun providerSelected(
    onActivity: () -> Unit,
    isAuthenticated: Boolean,
    onCloudProviderBlocked: () -> Unit,
    onSetNormProvider: (NormalizationProvider) -> Unit,
    onSetTtsProvider: (TtsProvider) -> Unit,
    provider: TtsProvider,
) {
    // Activity is reported before the auth check, so a blocked cloud pick still counts as user
    // activity.
    onActivity()
    // On this early return neither the normalization nor the TTS provider changes, and no default
    // is seeded.
    if (provider.isCloud() && !isAuthenticated) {
        onCloudProviderBlocked()
        return
    }
    // Seed the normalization provider with the default for the picked TTS provider.
    when (provider) {
        // Every provider pick resets normalization to that provider's default, overwriting any
        // earlier manual normalization choice.
        TtsProvider.SPEECH_KIT -> onSetNormProvider(NormalizationProvider.YANDEX_GPT)
        TtsProvider.ELEVEN_LABS -> onSetNormProvider(NormalizationProvider.OPEN_AI)
        TtsProvider.LOCAL_DEVICE -> onSetNormProvider(NormalizationProvider.OFF)
    }
    // The TTS provider switches only after its normalization default is in place.
    onSetTtsProvider(provider)
}

// Current background rotation angle.
private fun rotationValue(bgRotation: State<Float>): Float = bgRotation.value

/**
 * Background generation is started before activity is reported.
 */
fun bgGenAndActivity(onBgGen: () -> Unit, onActivity: () -> Unit) {
    onBgGen()
    onActivity()
}
