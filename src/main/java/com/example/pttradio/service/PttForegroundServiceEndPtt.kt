/*
 * Mutes the selected room's microphone, if any, then stops transmit prebuffering.
 */
package com.example.pttradio.service

internal suspend fun PttForegroundService.endPttInternal(selectedId: String?) {
    selectedId?.let { rooms[it]?.localParticipant?.setMicrophoneEnabled(false) }
    stopTransmitPrebuffer()
}
