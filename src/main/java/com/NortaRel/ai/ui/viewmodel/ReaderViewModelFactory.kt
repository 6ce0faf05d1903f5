/*
 * Creates a ReaderViewModel for the given book path and auth repository, handing it the
 * application context so it never retains an activity context.
 */
package com.NortaRel.ai.ui.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.NortaRel.ai.data.repository.AuthRepository

/**
 * ViewModel Factory for ReaderViewModel
 */
class ReaderViewModelFactory(
    private val context: Context,
    private val bookPath: String,
    private val authRepository: AuthRepository
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Requests for ReaderViewModel or any of its supertypes pass this check. All other classes
        // throw IllegalArgumentException.
        if (modelClass.isAssignableFrom(ReaderViewModel::class.java)) {
            return ReaderViewModel(
                context.applicationContext,
                bookPath,
                authRepository
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
