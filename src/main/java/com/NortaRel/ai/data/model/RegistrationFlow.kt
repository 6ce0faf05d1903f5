/*
 * Registration flow per region, set together with the matching RegionMode in fallback options.
 */
package com.NortaRel.ai.data.model

enum class RegistrationFlow {
    Russia,
    International
}
