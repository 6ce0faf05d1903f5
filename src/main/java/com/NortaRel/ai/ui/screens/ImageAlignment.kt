package com.NortaRel.ai.ui.screens

/**
 * Where an inline book image sits across the text column.
 */
enum class ImageAlignment { CENTER }
