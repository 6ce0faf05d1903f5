/*
 * Declares seven fixed enum constants with no behaviour of their own; comparisons and ordinals
 * follow declaration order.
 */
package com.NortaRel.ai.data.model

enum class AccountFeature {
    LocalDeviceTts,
    CloudTts,
    Translation,
    Balance,
    CloudHistory,
    VoiceLibrary,
    BackgroundCloudGeneration,
}
