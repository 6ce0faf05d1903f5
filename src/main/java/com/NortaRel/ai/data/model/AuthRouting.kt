/*
 * Picks SetskoPayRussia only for RegionMode.Russia; every other region mode gets Ai11ReaderGlobal.
 */
package com.NortaRel.ai.data.model

fun authBackendForRegion(regionMode: RegionMode): AuthBackend =
    if (regionMode == RegionMode.Russia) AuthBackend.SetskoPayRussia else AuthBackend.Ai11ReaderGlobal
