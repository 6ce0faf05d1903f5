/*
 * Voice use-case filter options, each with its API string.
 */
package com.NortaRel.ai.ui.viewmodel

enum class UseCaseFilter(val apiValue: String) {
    ANY(""),
    NARRATION("narration"),
    CONVERSATIONAL("conversational"),
    NEWS("news"),
    SOCIAL_MEDIA("social media")
}
