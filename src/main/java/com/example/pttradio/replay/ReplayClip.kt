package com.example.pttradio.replay

import java.io.File

/**
 * The newest received transmission, a WAV file in the replay cache.
 */
data class ReplayClip(
    val file: File,
    val speaker: String,
    val groupName: String,
    val durationMs: Long,
) {
    val label: String get() = "$speaker • $groupName (${(durationMs + 500) / 1000} s)"
}
