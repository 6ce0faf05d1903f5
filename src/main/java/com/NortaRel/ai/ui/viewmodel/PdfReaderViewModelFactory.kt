/*
 * Creates a PdfReaderViewModel for one book path and auth repository, using the application
 * context so the model keeps no shorter-lived context.
 */
package com.NortaRel.ai.ui.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.NortaRel.ai.data.repository.AuthRepository

/**
 * ViewModel Factory for PdfReaderViewModel
 */
class PdfReaderViewModelFactory(
    private val context: Context,
    private val bookPath: String,
    private val authRepository: AuthRepository
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype such as ViewModel itself.
        // Unrelated classes fall through to the exception.
        if (modelClass.isAssignableFrom(PdfReaderViewModel::class.java)) {
            return PdfReaderViewModel(
                context.applicationContext,
                bookPath,
                authRepository
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
