/*
 * Calls the given callback once, directly; nothing here actually suspends.
 */
package com.NortaRel.ai.ui.navigation

/** 收起系统栏。 */
suspend fun hideSystemUiOnHome(onHideSystemUI: () -> Unit) {
    onHideSystemUI()
}
