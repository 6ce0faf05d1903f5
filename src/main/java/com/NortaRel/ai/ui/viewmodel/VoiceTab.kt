package com.NortaRel.ai.ui.viewmodel

/**
 * Tabs of the voice picker: the user's own voices and the server's voice library.
 */
enum class VoiceTab { MY, LIBRARY }
