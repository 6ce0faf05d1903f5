package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.ui.theme.ReaderColors

/**
 * Shared by the button and the menu's minimum width, so the open menu is never narrower than the
 * button it drops from.
 */
private val TtsProviderButtonWidth = 150.dp
@Composable
private fun TtsProviderDropdown(
    selected: TtsProvider,
    isAuthenticated: Boolean,
    rc: ReaderColors,
    onSelected: (TtsProvider) -> Unit,
    onActivity: () -> Unit,
) {
    // Held with remember, so the menu stays open across recomposition but starts closed again when
    // this composable leaves the composition.
    val expanded = remember { mutableStateOf(false) }
    // Fixed menu order, built once since remember has no keys.
    val providers = remember { listOf(TtsProvider.ELEVEN_LABS, TtsProvider.SPEECH_KIT, TtsProvider.LOCAL_DEVICE) }
    Box(contentAlignment = Alignment.TopStart) {
        // Every open and dismiss calls onActivity first, so the caller hears of each interaction
        // even when nothing is picked.
        Box(
            modifier = Modifier
                .width(TtsProviderButtonWidth)
                .clip(RoundedCornerShape(5.dp))
                .background(rc.primary.copy(alpha = 0.13f))
                .border(0.8.dp, rc.primary.copy(alpha = 0.5f), RoundedCornerShape(5.dp))
                .clickable { onActivity(); expanded.value = true }
                .semantics(properties = {
                    role = Role.DropdownList
                })
                .padding(start = 7.dp, top = 3.dp, end = 4.dp, bottom = 3.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight gives the label whatever width the 14dp arrow leaves. Clipping on one
                // line cuts a long name at the edge instead of wrapping inside the fixed-width
                // button.
                Text(
                    text = selected.displayName,
                    modifier = Modifier.weight(1f),
                    color = rc.primary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Serif,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1
                )
                Icon(
                    Icons.Filled.ArrowDropDown,
                    null,
                    tint = rc.primary,
                    modifier = Modifier.size(14.dp)
                )
            }
        }
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { onActivity(); expanded.value = false },
            modifier = Modifier
                .widthIn(min = TtsProviderButtonWidth, max = 260.dp)
                .background(rc.playerBg)
        ) {
            // Clicking any row calls onSelected, including rows shown with a lock. The lock is
            // only an icon, so any auth check is left to onSelected.
            providers.forEach { p ->
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(
                                p.displayName,
                                color = if (p == selected) rc.primary else rc.primary,
                                fontWeight = if (p == selected) FontWeight.Bold else FontWeight.Normal,
                                fontSize = 13.sp
                            )
                            // Used as a value with no else branch, this when must cover every
                            // provider, so a new provider needs its own subtitle here.
                            Text(
                                when (p) {
                                    TtsProvider.ELEVEN_LABS -> "Voces neurales premium"
                                    TtsProvider.SPEECH_KIT -> "Servicios Google/Yandex"
                                    TtsProvider.LOCAL_DEVICE -> "Voz offline del dispositivo"
                                },
                                color = rc.primaryDim,
                                fontSize = 10.sp
                            )
                        }
                    },
                    onClick = { onSelected(p); expanded.value = false },
                    leadingIcon = {
                        if (p.requiresAuth && !isAuthenticated) {
                            // The lock takes precedence, so a selected provider that is locked
                            // shows the lock instead of the dot.
                            Icon(Icons.Filled.Lock, null, tint = rc.primaryDim, modifier = Modifier.size(16.dp))
                        } else if (p == selected) {
                            Box(Modifier.size(7.dp).clip(CircleShape).background(rc.primary))
                        }
                    },
                    modifier = Modifier.background(
                        if (p == selected) rc.primary.copy(alpha = 0.1f) else Color.Transparent
                    )
                )
            }
        }
    }
}
