package com.NortaRel.ai.ui.screens

import android.net.Uri
import java.io.File

// Directories are navigated into; other files are handed to the picker as a file Uri.
internal class FileEntryClickAction(
    private val file: File,
    private val onNavigate: (File) -> Unit,
    private val onPickFile: (Uri) -> Unit,
) : () -> Unit {

    override fun invoke() {
        // isDirectory is false for paths that do not exist, so those go to the picker.
        if (file.isDirectory) {
            onNavigate(file)
        } else {
            onPickFile(Uri.fromFile(file))
        }
    }
}
