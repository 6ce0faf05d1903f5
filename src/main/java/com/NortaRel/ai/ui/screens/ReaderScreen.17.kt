package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.data.model.ReadingLanguage
import com.NortaRel.ai.ui.theme.ReaderColors

// ── Short language label ──────────────────────────────────────────────────────

private fun langShortName(lang: ReadingLanguage): String = when (lang.code) {
    "ar"       -> "Ar"
    "cs"       -> "Cs"
    "de"       -> "De"
    "el"       -> "El"
    "en"       -> "En"
    "es"       -> "Es"
    "fi"       -> "Fi"
    "fr"       -> "Fr"
    "he"       -> "He"
    "hi"       -> "Hi"
    "it"       -> "It"
    "ja"       -> "Ja"
    "kk"       -> "Kk"
    "ko"       -> "Ko"
    "nl"       -> "Nl"
    "pl"       -> "Pl"
    "pt"       -> "Pt"
    "ru"       -> "Rus"
    "sv"       -> "Sv"
    "tr"       -> "Tr"
    "uk"       -> "Uk"
    "zh"       -> "Zh"
    "original" -> "Orig"
    else       -> lang.code.take(3).replaceFirstChar { it.uppercase() }
}
/**
 * Small toggle chip. Active state tints the background, border and text with the primary colour;
 * inactive keeps a transparent background, a divider-coloured border and secondary text.
 */
@Composable private fun PlayerChip(label:String, active:Boolean, rc:ReaderColors, onClick:()->Unit) {
    // The clip comes first, so the tint and click ripple stay inside the 5dp rounded corners. The
    // padding comes after clickable, so the whole padded chip responds to taps.
    Box(modifier=Modifier.clip(RoundedCornerShape(5.dp)).background(if(active)rc.primary.copy(0.13f) else Color.Transparent)
        .border(0.8.dp,if(active)rc.primary.copy(0.5f)else rc.divider,RoundedCornerShape(5.dp))
        .clickable(onClick=onClick).padding(horizontal=7.dp,vertical=3.dp),
        contentAlignment=Alignment.Center) {
        Text(label, color=if(active)rc.primary else rc.secondaryText,
            fontSize=10.sp, fontFamily=FontFamily.Serif,
            fontWeight=FontWeight.SemiBold)
    }
}
