/*
 * Calls the given callback once, directly; nothing here actually suspends.
 */
package com.NortaRel.ai.ui.navigation

/** 恢复系统栏。 */
suspend fun showSystemUiOnAccount(onShowSystemUI: () -> Unit) {
    onShowSystemUI()
}
