/*
 * Carries a finished offline clip's metadata and its encrypted queue file.
 */
package com.example.pttradio.offline

import java.io.File

data class CompletedOfflineRecording(
    val id: String,
    val groupId: String,
    val recordedAt: String,
    val durationMs: Int,
    val encryptedFile: File,
)
