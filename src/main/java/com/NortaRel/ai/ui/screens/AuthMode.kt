package com.NortaRel.ai.ui.screens

// ── РЕЖИМ АВТОРИЗАЦИИ ─────────────────────────────────────────────────────────────────────────────
enum class AuthMode { LOGIN, REGISTER }
