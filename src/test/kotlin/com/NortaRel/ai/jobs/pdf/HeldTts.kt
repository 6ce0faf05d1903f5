package com.NortaRel.ai.jobs.pdf

import android.os.Bundle
import android.speech.tts.TextToSpeech
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * TextToSpeech whose utterances never end by themselves (Robolectric's own shadow ends each at
 * the next looper turn, so the whole document would be spoken at once); [spoken] lists them.
 */
@Implements(TextToSpeech::class)
class HeldTts : ShadowTextToSpeech() {
    val spoken = mutableListOf<String>()

    @Implementation
    override fun speak(text: CharSequence, queueMode: Int, params: Bundle?, utteranceId: String?): Int {
        spoken += text.toString()
        return TextToSpeech.SUCCESS
    }
}
