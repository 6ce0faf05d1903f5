/*
 * Calls the given callback once; the suspend modifier adds no suspension.
 */
package com.NortaRel.ai.ui.navigation

/** 收起系统栏。 */
suspend fun hideSystemUiOnReader(onHideSystemUI: () -> Unit) {
    onHideSystemUI()
}
