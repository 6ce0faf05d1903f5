/*
 * Builds a LibraryViewModel from the application context rather than the given context, so the
 * model never holds a shorter-lived context such as an activity.
 */
package com.NortaRel.ai.ui.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * ViewModel factory for creating LibraryViewModel with application context
 */
class LibraryViewModelFactory(
    private val context: Context
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return LibraryViewModel(context.applicationContext) as T
    }
}
