package com.NortaRel.ai.ui.screens

/**
 * Internal, so LoginScreen and its provider handler in the files beside it share these steps.
 */
internal enum class RegistrationStep { ProviderChoice, EmailPassword }
