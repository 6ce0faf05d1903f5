package com.NortaRel.ai.ui.screens

// Вспомогательная модель языковой группы
private data class LangGroup(val code: String, val label: String, val flag: String)
