/*
 * Fixed route strings for each navigation destination; Reader's route takes a bookPath argument.
 */
package com.NortaRel.ai.ui.navigation

import android.net.Uri

/**
 * Navigation routes for the application
 */
sealed class Screen(val route: String) {
    object Login : Screen("login")
    object Home : Screen("home")
    object Library : Screen("library")
    object Account : Screen("account")
    object AppLanguage : Screen("app_language")
    object Reader : Screen("reader/{bookPath}") {
        fun createRoute(bookPath: String): String {
            // Uri.encode escapes slashes, so "books/a.epub" becomes "books%2Fa.epub" and stays one
            // route segment.
            return "reader/${Uri.encode(bookPath)}"
        }
    }
}
