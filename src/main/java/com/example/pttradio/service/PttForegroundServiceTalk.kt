/*
 * Runs the push-to-talk cycle of the foreground service. A press asks the server for the floor
 * over the socket, for either the transmit group or the private channel. If the radio is not live,
 * the press records an offline message instead. The server's grant or denial moves the transmit
 * state to TRANSMITTING or BUSY, and a release sends floor.release and resets it to IDLE. The
 * shared fields transmit, transmitTargetId, currentTransmissionPrivate and fingerDown tie each
 * grant to the press that asked for it. Group requests feed the microphone into the prebuffer
 * until the grant arrives, and private calls are opened and closed here with their own room and
 * floor timeout.
 */
package com.example.pttradio.service

import com.example.pttradio.data.PendingTransmissionEntity
import com.example.pttradio.data.PrivateContact
import com.example.pttradio.offline.OfflineRecorder
import com.example.pttradio.offline.OfflineUploadWorker
import com.example.pttradio.ptt.PttController
import com.example.pttradio.ptt.TransmitState
import com.example.pttradio.ptt.canStartPrivateTransmission
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * PTT pressed: a floor request for the private target or the transmit group, or an offline
 * recording when no socket is open. Repeat presses while talking are ignored.
 */
internal fun PttForegroundService.beginPtt() {
    // Presses that arrive while a request, transmission or recording is running are dropped; BUSY
    // and ERROR are not listed, so a press from either state starts a new attempt.
    if (transmit == TransmitState.REQUESTING || transmit == TransmitState.TRANSMITTING || transmit == TransmitState.OFFLINE_RECORDING) return
    // onFloorGranted reads this flag, so a grant that arrives after the release is handed straight
    // back.
    fingerDown = true
    // A private target takes over PTT completely, and the group checks below are skipped.
    privateTarget?.let { return beginPrivatePtt(it) }
    val group = groups[transmitGroupId]
    // Either an unknown transmitGroupId or a group without the transmit right ends in ERROR, and
    // no request is sent.
    if (group == null || !group.canTransmit) {
        transmit = TransmitState.ERROR
        return refreshState("Choose a group you can talk in")
    }
    // When not live, no floor is requested; the recording is tagged with the group id for a later
    // upload.
    if (!isLiveConnected()) return startOfflineRecording(group.id)
    // These fields are set before the request goes out, because onFloorGranted and onFloorDenied
    // accept a reply only while the state is REQUESTING for this same target.
    transmit = TransmitState.REQUESTING
    transmitTargetId = group.id
    currentTransmissionPrivate = false
    socket?.let { sendGroupEvent(it, "floor.request", group.id) }
    // Capture starts at press time so that speech before the grant is kept; if the group has no
    // room, nothing is buffered.
    startTransmitPrebuffer(rooms[group.id])
    refreshState("Requesting ${group.name}…")
}

private fun PttForegroundService.beginPrivatePtt(contact: PrivateContact) {
    val channelId = privateChannelId
    val room = channelId?.let { privateRooms[it] }
    // Readiness is decided from the live link, the contact's transmit right, whether a channel id
    // exists and whether the private room is CONNECTED.
    val ready = canStartPrivateTransmission(isLiveConnected(), contact.canTransmit, channelId != null, room?.state == Room.State.CONNECTED)
    // The repeated null check lets channelId be used as non-null below.
    if (!ready || channelId == null) {
        return refreshState("Private call not ready")
    }
    // Unlike the group path there is no prebuffer; the private room's microphone is switched on
    // only at the grant.
    transmit = TransmitState.REQUESTING
    transmitTargetId = channelId
    currentTransmissionPrivate = true
    socket?.let { sendPrivateEvent(it, "floor.request", channelId) }
    refreshState("Calling ${contact.displayName}…")
}

/** PTT released: stops an offline recording or gives the floor back; BUSY and ERROR return to IDLE. */
internal fun PttForegroundService.endPtt() {
    fingerDown = false
    // This stops the talk-time limit from firing after the finger is lifted.
    floorTimeoutJob?.cancel()
    // The target is read now because the reset at the end clears transmitTargetId before the
    // launched coroutines run.
    val target = transmitTargetId
    when (transmit) {
        TransmitState.OFFLINE_RECORDING -> finishOfflineRecording()
        // A null target means no request went out, so there is nothing to release.
        TransmitState.REQUESTING, TransmitState.TRANSMITTING -> if (target != null) {
            val ws = socket
            if (currentTransmissionPrivate) {
                ws?.let { sendPrivateEvent(it, "floor.release", target) }
                val room = privateRooms[target]
                // The private room is muted first, then endPttInternal gets null, not the channel
                // id, so it never receives a group id for a private call.
                scope.launch {
                    room?.localParticipant?.setMicrophoneEnabled(false)
                    endPttInternal(null)
                }
            } else {
                ws?.let { sendGroupEvent(it, "floor.release", target) }
                scope.launch { endPttInternal(target) }
            }
        }
        else -> Unit
    }
    // The reset runs for every state, including BUSY and ERROR. It runs synchronously, while the
    // launched release work finishes later.
    transmit = TransmitState.IDLE
    currentTransmissionPrivate = false
    transmitTargetId = null
    // When not live, the status already published by the controller is kept.
    refreshState(if (isLiveConnected()) onlineMessage() else PttController.state.value.statusMessage)
}

/** The floor is ours: talk while the finger is down, else hand it straight back. */
internal fun PttForegroundService.onFloorGranted(groupId: String?, channelId: String?) {
    // A group id takes precedence over a channel id; a reply carrying neither is ignored.
    val id = groupId ?: channelId ?: return
    // The finger went up before the grant arrived, so the floor is released at once. This check
    // comes before the stale check, so any grant that arrives with the finger up is released.
    if (!fingerDown) {
        socket?.let { if (groupId != null) sendGroupEvent(it, "floor.release", id) else sendPrivateEvent(it, "floor.release", id) }
        return
    }
    // Grants for another target, or that arrive after BUSY or IDLE, are ignored.
    if (transmit != TransmitState.REQUESTING || id != transmitTargetId) return
    transmit = TransmitState.TRANSMITTING
    val room = if (groupId != null) rooms[id] else privateRooms[id]
    // A failure to enable the microphone is swallowed; the state stays TRANSMITTING.
    scope.launch { runCatching { room?.localParticipant?.setMicrophoneEnabled(true) } }
    // Only group transmissions play the buffered start of speech ahead of the live audio.
    if (groupId != null) prebuffer.beginPlayback()
    // A group falls back to 60 s when it is unknown or has no timeout; for example, a 30 s value
    // gives delay(30000).
    val seconds = if (groupId != null) groups[id]?.floorTimeoutSeconds ?: 60 else privateFloorTimeoutSeconds
    // endPtt cancels this job on a normal release.
    floorTimeoutJob = scope.launch {
        delay(seconds * 1000L)
        endPtt()
        refreshState("Talk time limit reached")
    }
    refreshState(if (groupId != null) "Talking on ${groups[id]?.name}" else "Talking to ${privateTarget?.displayName}")
}

internal fun PttForegroundService.onFloorDenied(id: String?, speaker: String?) {
    // The same stale-reply guard as for grants.
    if (transmit != TransmitState.REQUESTING || id != transmitTargetId) return
    transmit = TransmitState.BUSY
    // The buffered audio is dropped because it will never be sent.
    stopTransmitPrebuffer()
    refreshState("Busy — $speaker")
}

/** Buffers the start of the group room's microphone until the floor is granted. */
internal fun PttForegroundService.startTransmitPrebuffer(room: Room?) {
    // Any earlier track is detached first, so only one track feeds the prebuffer.
    stopTransmitPrebuffer()
    // Nothing is buffered when there is no room, no published microphone, or the track is not a
    // LocalAudioTrack.
    val track = room?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)?.track as? LocalAudioTrack ?: return
    // The prebuffer is both a sink, which collects captured audio, and the buffer callback, which
    // rewrites outgoing buffers once playback begins, as ReplayTest shows.
    track.addSink(prebuffer)
    track.setAudioBufferCallback(prebuffer)
    prebufferTrack = track
}

internal fun PttForegroundService.stopTransmitPrebuffer() {
    // Buffered audio is cleared even when no track is attached.
    prebuffer.clear()
    prebufferTrack?.let {
        it.removeSink(prebuffer)
        it.setAudioBufferCallback(null)
    }
    prebufferTrack = null
}

private fun PttForegroundService.startOfflineRecording(groupId: String) {
    // A new recorder is made for each press; the recorder field is set only after start succeeds.
    val next = OfflineRecorder(this)
    try {
        next.start(groupId)
    } catch (e: Exception) {
        // The failed recorder is cancelled before ERROR is set.
        next.cancel()
        transmit = TransmitState.ERROR
        return refreshState("Recording failed")
    }
    recorder = next
    transmit = TransmitState.OFFLINE_RECORDING
    // This runs after recorder and transmit are updated.
    updateRadioAudioSession()
    refreshState("Recording offline message…")
}

/** Stores the encrypted recording as a pending transmission and starts the upload worker. */
private fun PttForegroundService.finishOfflineRecording() {
    // Without an active recorder, the call does nothing.
    val done = recorder ?: return
    // The field is cleared and the audio session updated synchronously, while stop and the
    // database write run in the coroutine.
    recorder = null
    updateRadioAudioSession()
    scope.launch {
        // A failure in stop, insert or enqueue gives the message "Offline recording failed".
        val message = runCatching {
            val recording = done.stop()
            val dao = graph.database.pendingTransmissions()
            // The row is stored with state "pending", which is the state OfflineUploadWorkerTest
            // expects from nextPending.
            dao.insert(
                PendingTransmissionEntity(recording.id, recording.groupId, recording.recordedAt, recording.durationMs,
                    recording.encryptedFile.absolutePath, "pending", System.currentTimeMillis()),
            )
            OfflineUploadWorker.enqueue(applicationContext)
            // The count is read after the insert, so the published pendingOfflineCount includes
            // this message; OfflineTest waits for it to reach 1.
            val pending = dao.pendingCount()
            PttController.update { it.copy(pendingOfflineCount = pending) }
            "Offline message queued"
        }.getOrElse { "Offline recording failed" }
        refreshState(message)
    }
}

/** Opens a private call: channel (created when missing), private.join and the private room. */
internal suspend fun PttForegroundService.openPrivateCall(userId: String) {
    try {
        // Contacts are reloaded and sorted by display name; if the user is missing, first() throws
        // and the generic catch shows that exception's message.
        contacts = graph.api.privateContacts().sortedWith(PrivateContactDisplayNameComparator())
        val contact = contacts.first { it.id == userId }
        privateTarget = contact
        refreshState("Private call — ${contact.displayName}")
        // An existing channel is reused. Only a newly created one sets privateFloorTimeoutSeconds
        // from the response.
        val channelId = contact.privateChannelId
            ?: graph.api.createPrivateChannel(userId).also { privateFloorTimeoutSeconds = it.floorTimeoutSeconds }.id
        privateChannelId = channelId
        socket?.let { sendPrivateEvent(it, "private.join", channelId) }
        // A null room counts as not ready, and the room is stored only when it opened.
        val room = openRoom({ graph.api.privateMediaToken(channelId) }) { connectPrivateRoomEvents(it, channelId) }
        if (room != null) privateRooms[channelId] = room
        privateReady = room != null
        refreshState(if (room != null) "Private call ready — ${contact.displayName}" else "Private call not ready")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        refreshState(e.message ?: "Private call failed")
    }
}

/** Ends the private call (private.leave, room closed) and returns PTT to the transmit group. */
internal fun PttForegroundService.closePrivateCall() {
    // A private transmission is released first, while privateRooms still holds the room that
    // endPtt mutes.
    if (currentTransmissionPrivate) endPtt()
    privateJob?.cancel()
    privateJob = null
    val channelId = privateChannelId
    if (channelId != null) {
        socket?.let { sendPrivateEvent(it, "private.leave", channelId) }
        // The room is taken out of the map, then disconnected and released.
        privateRooms.remove(channelId)?.let {
            it.disconnect()
            it.release()
        }
        dropRoomAudio(privateReplayKey(channelId))
    }
    // This records whether a call was open, so the status changes only in that case.
    val wasTarget = privateTarget != null
    privateTarget = null
    privateChannelId = null
    privateReady = false
    // The timeout returns to 60 s, the same fallback used for groups.
    privateFloorTimeoutSeconds = 60
    applyAudioPriority()
    updateRadioAudioSession()
    if (wasTarget) refreshState("Back to ${groups[transmitGroupId]?.name ?: "no group"}")
}
