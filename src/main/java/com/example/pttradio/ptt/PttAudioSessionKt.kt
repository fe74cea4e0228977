@file:JvmName("PttAudioSessionKt")

package com.example.pttradio.ptt

/**
 * Audio stays active while anyone is speaking, recording offline, replaying, or has playback
 * queued.
 */
internal fun shouldActivatePttAudio(
    activeSpeakerCount: Int,
    offlineRecording: Boolean,
    replayPlaying: Boolean,
    queuedPlayback: Boolean,
): Boolean = activeSpeakerCount > 0 ||
    offlineRecording ||
    replayPlaying ||
    queuedPlayback
