/*
 * Collects a group room's events until the event flow ends or the coroutine is cancelled, keying
 * replay sinks and connection quality by the group id. When a remote audio track is subscribed or
 * unsubscribed, it is attached to or detached from replay, and audio priority is reapplied after
 * each.
 */
package com.example.pttradio.service

import com.example.pttradio.ptt.PttController
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack

internal suspend fun PttForegroundService.connectRoomEvents(newRoom: Room, groupId: String) {
    newRoom.events.events.collect { event ->
        when (event) {
            is RoomEvent.TrackSubscribed -> if (event.track is RemoteAudioTrack) {
                attachReplaySink(groupId, event.track as RemoteAudioTrack)
                applyAudioPriority()
            }
            is RoomEvent.TrackUnsubscribed -> if (event.track is RemoteAudioTrack) {
                detachReplaySink(event.track as RemoteAudioTrack)
                applyAudioPriority()
            }
            is RoomEvent.ConnectionQualityChanged -> if (event.participant == newRoom.localParticipant) {
                connectionQualities[groupId] = event.quality
                refreshRadioState(PttController.state.value.connection, PttController.state.value.statusMessage)
            }
            else -> Unit
        }
    }
}
