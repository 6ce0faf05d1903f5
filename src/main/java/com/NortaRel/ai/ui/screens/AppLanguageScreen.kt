/*
 * Renders AppLanguages.ALL as a scrolling list under a top bar with a back button. Each row passes
 * its language to onSelect, and the screen changes nothing itself. The highlight and check mark
 * follow currentLangCode alone, so they move only when the caller recomposes the screen with a new
 * code.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.data.model.AppLanguage
import com.NortaRel.ai.data.model.AppLanguages
import com.NortaRel.ai.ui.theme.LocalStrings

/**
 * The app's interface languages, each with its flag, native and English name; the current one is
 * marked. neu400 is the background, neu600 the text, neu700 the mark and title, neu800 the
 * secondary text and dividers.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppLanguageScreen(
    currentLangCode: String,
    onSelect: (AppLanguage) -> Unit,
    onBack: () -> Unit,
    neu400: Color,
    neu600: Color,
    neu700: Color,
    neu800: Color,
) {
    // The strings follow the active interface language, so the title and hint switch as soon as
    // the caller applies a new language and recomposes.
    val s = LocalStrings.current
    Scaffold(
        containerColor = neu400,
        topBar = {
            TopAppBar(
                title = { Text(s.ttsAppLanguage, color = neu600) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The back arrow only calls onBack; the selection was already reported
                        // through onSelect, so leaving here needs no confirm step.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = s.back, tint = neu600)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = neu400)
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(neu400)
                .padding(padding)
        ) {
            // The hint is a plain first item rather than a sticky header, so it scrolls away with
            // the list.
            item {
                Text(
                    s.ttsSelectAppLang,
                    color = neu800,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
            // Each language's code is its list key, so the codes in AppLanguages.ALL must be
            // unique, or LazyColumn throws on duplicate keys.
            items(AppLanguages.ALL, key = { it.code }) { lang ->
                val selected = lang.code == currentLangCode
                // The whole row is the tap target, not just the name, and the padding sits inside
                // clickable so it is tappable too.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(lang) }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(lang.flag, fontSize = 24.sp)
                    Spacer(Modifier.width(16.dp))
                    // The weight lets the name column take all width left after the flag and the
                    // optional check, pushing the check to the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            lang.nameNative,
                            color = neu600,
                            fontSize = 16.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                        )
                        // A language whose English name equals its native name gets one line, not
                        // the same text twice.
                        if (lang.nameEnglish != lang.nameNative) {
                            Text(lang.nameEnglish, color = neu800, fontSize = 13.sp)
                        }
                    }
                    // The check has no content description; the bold native name marks the
                    // selection as well.
                    if (selected) {
                        Icon(Icons.Filled.Check, contentDescription = null, tint = neu700)
                    }
                }
                // The divider uses the secondary text colour at 40% opacity, so it reads lighter
                // than the text drawn in the same colour.
                HorizontalDivider(color = neu800.copy(alpha = 0.4f))
            }
        }
    }
}
