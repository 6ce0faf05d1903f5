/*
 * Supplies the app's strings object to composables, and stringsRu is the value read where no
 * provider sets one.
 */
package com.NortaRel.ai.ui.theme

import androidx.compose.runtime.compositionLocalOf

import com.NortaRel.ai.data.model.stringsRu

val LocalStrings = compositionLocalOf { stringsRu }
