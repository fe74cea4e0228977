/*
 * Pure checks for when media rooms age out and when a renewal would interrupt no activity.
 */
package com.example.pttradio.ptt

/**
 * A zero connectedAt never renews; connected at 1,000 and now 721,000 reaches the default 720,000
 * ms limit.
 */
fun shouldRenewMediaRooms(
    connectedAtMillis: Long,
    nowMillis: Long,
    maximumAgeMillis: Long = 12 * 60 * 1000L
): Boolean = connectedAtMillis > 0L && nowMillis - connectedAtMillis >= maximumAgeMillis

fun canRenewRadioSession(
    fingerDown: Boolean,
    activeSpeakerCount: Int,
    offlineRecording: Boolean,
    replayPlaying: Boolean,
    queuedPlayback: Boolean
): Boolean = !fingerDown && activeSpeakerCount == 0 && !offlineRecording && !replayPlaying && !queuedPlayback
