/*
 * Enumerates normalization choices: OFF plus the YANDEX_GPT and OPEN_AI options.
 */
package com.NortaRel.ai.data.model

enum class NormalizationProvider {
    OFF,
    YANDEX_GPT,
    OPEN_AI
}
