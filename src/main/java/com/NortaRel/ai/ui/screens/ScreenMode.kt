package com.NortaRel.ai.ui.screens

/**
 * Top-level screen modes: one for home and one for the library.
 */
enum class ScreenMode { HOME, LIBRARY }
