package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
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
import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.data.model.ReadingLanguage
import com.NortaRel.ai.ui.theme.ReaderColors

@Composable
private fun RowScope.LanguageButtonContent(
    rc: ReaderColors,
    localLang: MutableState<ReadingLanguage>
) {
    val lang = selectedLanguage(localLang)
    // The weight makes the label take the width the arrow leaves, so long names ellipsize on one
    // line instead of pushing the arrow out.
    Text(
        text = "${lang.flag}  ${lang.nameNative}",
        color = rc.text,
        fontFamily = FontFamily.Serif,
        modifier = Modifier.weight(1f),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
    Icon(
        Icons.Filled.ArrowDropDown,
        null,
        modifier = Modifier.size(18.dp),
        tint = rc.secondaryText
    )
}

/**
 * This closes the menu without touching the selection or the cost text.
 */
private fun closeLanguageDropdown(showLangDropdown: MutableState<Boolean>) {
    setShowLangDropdown(showLangDropdown, false)
}

@Composable
private fun ColumnScope.LanguageDropdownItems(
    availableLangs: List<ReadingLanguage>,
    rc: ReaderColors,
    localLang: MutableState<ReadingLanguage>,
    s: AppStrings,
    showLangDropdown: MutableState<Boolean>,
    costText: MutableState<String>
) {
    // Selection is matched by code rather than object equality, and every item reads the current
    // selection again.
    availableLangs.forEach { lang ->
        val isSelected = lang.code == selectedLanguage(localLang).code
        // The click lambda is remembered keyed only on lang, so recompositions reuse it and it
        // keeps the state holders it first captured.
        DropdownMenuItem(
            text = { LanguageItemContent(lang, s, isSelected, rc) },
            onClick = remember(lang) {
                { chooseLanguage(lang, localLang, showLangDropdown, costText) }
            },
            trailingIcon = if (isSelected) {
                { SelectedCheckIcon(rc) }
            } else {
                null
            }
        )
        // A divider follows every item, the last one included.
        HorizontalDivider(thickness = 0.5.dp, color = rc.divider)
    }
}

@Composable
private fun LanguageItemContent(
    lang: ReadingLanguage,
    s: AppStrings,
    sel: Boolean,
    rc: ReaderColors
) {
    // Centering lines up the 16sp flag with the smaller 13sp label.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(lang.flag, fontSize = 16.sp)
        Spacer(Modifier.width(8.dp))
        // The "original" entry uses the localized label instead of a native name.
        Text(
            text = if (lang.code == "original") s.langOriginal else lang.nameNative,
            color = if (sel) rc.primary else rc.text,
            fontSize = 13.sp,
            fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = FontFamily.Serif
        )
    }
}

// Selecting a language closes the dropdown and clears the previous cost estimate.
private fun chooseLanguage(
    lang: ReadingLanguage,
    localLang: MutableState<ReadingLanguage>,
    showLangDropdown: MutableState<Boolean>,
    costText: MutableState<String>
) {
    setSelectedLanguage(localLang, lang)
    setShowLangDropdown(showLangDropdown, false)
    setCostText(costText, "")
}

@Composable
private fun SelectedCheckIcon(rc: ReaderColors) {
    // The check has no content description; selection also shows through the label's colour and
    // weight.
    Icon(
        Icons.Filled.Check,
        null,
        modifier = Modifier.size(14.dp),
        tint = rc.primary
    )
}
