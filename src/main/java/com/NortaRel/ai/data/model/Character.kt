/*
 * Character with a required name; gender defaults to male and voiceType to narrator.
 */
package com.NortaRel.ai.data.model

data class Character(
    val name: String,
    val gender: String = "male",
    val voiceType: String = "narrator",
    val elevenLabsVoiceId: String = ""
)
