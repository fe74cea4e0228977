/*
 * Reconciles the switcher's device list with the saved audio route, switches to the saved device
 * when it differs from the current one, then republishes radio state.
 */
package com.example.pttradio.service

import com.example.pttradio.ptt.PttController
import com.twilio.audioswitch.AudioDevice

internal suspend fun PttForegroundService.applyAudioDeviceChange(devices: List<AudioDevice>, selected: AudioDevice?) {
    // An empty list keeps the previously known devices.
    if (devices.isNotEmpty()) availableAudioDevices = devices
    val current = selected?.audioRouteId()
    val desired = graph.tokens.audioRouteId
    // A saved route among the offered devices takes precedence over the one the switcher picked.
    selectedAudioRouteId = desired?.takeIf { id -> devices.any { it.audioRouteId() == id } } ?: current
    // If the saved device isn't among those offered, nothing is switched.
    if (desired != null && desired != current) {
        devices.firstOrNull { it.audioRouteId() == desired }?.let { radioAudioSession.selectDevice(it) }
    }
    refreshRadioState(PttController.state.value.connection, PttController.state.value.statusMessage)
}
