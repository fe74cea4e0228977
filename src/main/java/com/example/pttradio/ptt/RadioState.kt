/*
 * Holds one immutable snapshot of the push-to-talk radio's connection, transmit, group,
 * private-call, audio-route, offline-queue and replay state. As a data class, a changed state is
 * built with copy() and compared by value.
 */
package com.example.pttradio.ptt

/**
 * With every default, RadioState() is offline and idle, with no group id and no current speaker.
 * It also has empty lists and zero pending offline messages.
 */
data class RadioState(
    val connection: ConnectionState = ConnectionState.OFFLINE,
    val transmit: TransmitState = TransmitState.IDLE,
    val groupId: String? = null,
    val groupName: String = "No group",
    val userName: String = "",
    val currentSpeaker: String? = null,
    val currentSpeakerGroup: String? = null,
    val groups: List<RadioGroupState> = emptyList(),
    val privateContacts: List<PrivateContactState> = emptyList(),
    val privateTargetUserId: String? = null,
    val privateTargetName: String? = null,
    val privateTargetReady: Boolean = false,
    val currentTransmissionPrivate: Boolean = false,
    val quality: RadioQuality = RadioQuality.UNKNOWN,
    val audioRoutes: List<AudioRouteState> = emptyList(),
    val pendingOfflineCount: Int = 0,
    val lastOfflineReceiptStatus: String? = null,
    val headsetPttEnabled: Boolean = false,
    val volumeKeyPttEnabled: Boolean = false,
    val ruggedPttKeyCode: Int? = null,
    val replayAvailable: Boolean = false,
    val replayPlaying: Boolean = false,
    val lastReplayLabel: String? = null,
    val statusMessage: String = "Sign in to begin"
)
