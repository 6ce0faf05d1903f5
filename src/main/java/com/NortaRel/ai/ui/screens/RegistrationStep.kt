package com.NortaRel.ai.ui.screens

/**
 * Private at top level, so these steps are visible only within this file.
 */
internal enum class RegistrationStep { ProviderChoice, EmailPassword }
