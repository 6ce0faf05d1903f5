package com.NortaRel.ai.ui.screens

// ── ВКЛАДКИ ЭКРАНА БИБЛИОТЕКИ ────────────────────────────────────────────────────────────────────
enum class LibraryTab { COLLECTIONS, FAVORITES, RECENT, AUTHORS, GENRES, TITLES, SERIES }
