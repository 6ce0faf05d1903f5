package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.ui.theme.ReaderColors

// Dropdown for choosing the TTS provider; cloud providers are shown locked when the user is not signed in.
@Composable
private fun TtsProviderDropdown(
    providers: List<TtsProvider>,
    selected: TtsProvider,
    isAuthenticated: Boolean,
    onSelected: (TtsProvider) -> Unit,
    rc: ReaderColors,
    onActivity: () -> Unit
) {
    // Open/closed state is local to this composable and starts closed each time it enters
    // composition.
    var expanded by remember { mutableStateOf(false) }

    // The outer Box anchors the DropdownMenu to the trigger.
    Box {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .clickable(onClick = {
                    expanded = true
                    onActivity()
                })
                .semantics { contentDescription = "Источник озвучивания" }
                .background(rc.background)
                .border(0.5.dp, rc.divider, RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = selected.displayName,
                    color = rc.text,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Serif,
                    maxLines = 1
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(text = "▾", color = rc.secondaryText, fontSize = 11.sp, fontFamily = FontFamily.Serif)
            }
        }

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = {
                expanded = false
                onActivity()
            },
            modifier = Modifier.background(rc.background)
        ) {
            providers.forEach { p ->
                val isSelected = p == selected
                // Locking changes only the colour and the lock icon. A locked row stays clickable,
                // and onSelected still receives that provider.
                val locked = p.isCloud && !isAuthenticated
                // Keyed on onSelected and p, so each row keeps the same click lambda across
                // recompositions and gets a new one only when the callback or provider changes.
                val onClickForProvider = remember(onSelected, p) {
                    {
                        // Close the menu first, then hand the choice to the caller.
                        expanded = false
                        onSelected(p)
                    }
                }
                DropdownMenuItem(
                    text = {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(
                                p.displayName,
                                color = when {
                                    // The locked check comes first, so a locked provider that is
                                    // also selected is dimmed rather than shown in the primary
                                    // colour, though it still gets the check mark.
                                    locked -> rc.secondaryText.copy(alpha = 0.72f)
                                    isSelected -> rc.primary
                                    else -> rc.text
                                },
                                fontSize = 13.sp,
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                                fontFamily = FontFamily.Serif,
                                softWrap = false,
                                maxLines = 1
                            )

                            // The description is held to one line and ends with an ellipsis. The
                            // name above is one line and clips without one.
                            Text(
                                p.description,
                                color = rc.secondaryText,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Serif,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1
                            )
                        }
                    },
                    onClick = onClickForProvider,
                    leadingIcon = if (locked) {
                        {
                            Icon(
                                imageVector = Icons.Filled.Lock,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = rc.secondaryText
                            )
                        }
                    } else null,
                    trailingIcon = if (isSelected) {
                        {
                            Icon(
                                imageVector = Icons.Filled.Check,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = rc.primary
                            )
                        }
                    } else null
                )

                // The divider goes only between rows, never after the last. The check is by
                // equality, so any earlier entry equal to the last provider also gets no divider.
                // providers.last() is never reached for an empty list, because forEach then runs
                // no rows.
                if (p != providers.last()) {
                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = rc.divider
                    )
                }
            }
        }
    }
}
