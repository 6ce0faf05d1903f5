/*
 * Lists the reading modes that Theme.kt maps to Material schemes and ReaderColors.
 */
package com.NortaRel.ai.ui.theme

enum class ReaderTheme { SEPIA, WHITE, NIGHT }
