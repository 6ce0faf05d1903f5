package com.NortaRel.ai.ui.screens

// ── НАВИГАЦИОННЫЕ ВКЛАДКИ ГЛАВНОГО ЭКРАНА ────────────────────────────────────────────────────────
enum class HomeTab { RECENT, FAVORITES, EXPLORER }
