/*
 * Two regions; fallbackRegistrationOptions picks a provider list by this value.
 */
package com.NortaRel.ai.data.model

enum class RegionMode {
    Russia,
    International
}
