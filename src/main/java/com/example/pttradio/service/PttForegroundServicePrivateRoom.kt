/*
 * Handles a private channel room's events the same way as a group room, but keys replay sinks and
 * connection quality by privateReplayKey of the channel id rather than the raw id.
 */
package com.example.pttradio.service

import com.example.pttradio.ptt.PttController
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack

internal suspend fun PttForegroundService.connectPrivateRoomEvents(newRoom: Room, privateChannelId: String) {
    newRoom.events.events.collect { event ->
        when (event) {
            is RoomEvent.TrackSubscribed -> if (event.track is RemoteAudioTrack) {
                // Replay and quality entries for this channel use the same privateReplayKey value.
                attachReplaySink(privateReplayKey(privateChannelId), event.track as RemoteAudioTrack)
                applyAudioPriority()
            }
            is RoomEvent.TrackUnsubscribed -> if (event.track is RemoteAudioTrack) {
                detachReplaySink(event.track as RemoteAudioTrack)
                applyAudioPriority()
            }
            is RoomEvent.ConnectionQualityChanged -> if (event.participant == newRoom.localParticipant) {
                connectionQualities[privateReplayKey(privateChannelId)] = event.quality
                refreshRadioState(PttController.state.value.connection, PttController.state.value.statusMessage)
            }
            is RoomEvent.Disconnected -> reconnectSoon()
            else -> Unit
        }
    }
}
