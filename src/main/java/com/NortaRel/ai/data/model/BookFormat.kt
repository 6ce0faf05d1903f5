/*
 * Five format constants, with UNKNOWN among them; no parsing or detection happens here.
 */
package com.NortaRel.ai.data.model

enum class BookFormat { FB2, EPUB, TXT, PDF, UNKNOWN }
