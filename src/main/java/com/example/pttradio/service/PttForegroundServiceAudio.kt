package com.example.pttradio.service

import android.media.AudioAttributes
import android.media.MediaPlayer
import com.example.pttradio.data.MediaTokenResponse
import com.example.pttradio.ptt.AudioPriorityCandidate
import com.example.pttradio.ptt.AudioPriorityPolicy
import com.example.pttradio.ptt.AudioTreatment
import com.example.pttradio.ptt.RadioQuality
import com.example.pttradio.ptt.shouldActivatePttAudio
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.track.RemoteAudioTrack
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

/**
 * Creates a LiveKit room with the radio's audio session as its audio handler, starts its event
 * collector as a child of the calling coroutine and connects it. Any failure (always under
 * Robolectric, where WebRTC's native library is missing: hence Throwable) releases it and
 * returns null.
 */
internal suspend fun PttForegroundService.openRoom(
    token: suspend () -> MediaTokenResponse,
    events: suspend (Room) -> Unit,
): Room? {
    var room: Room? = null
    var collector: Job? = null
    try {
        val media = token()
        val created = LiveKit.create(
            applicationContext,
            overrides = LiveKitOverrides(audioOptions = AudioOptions(audioHandler = radioAudioSession)),
        )
        room = created
        collector = CoroutineScope(currentCoroutineContext()).launch { events(created) }
        created.connect(media.url, media.token)
        return created
    } catch (t: Throwable) {
        collector?.cancel()
        room?.release()
        if (t is CancellationException) throw t
        return null
    }
}

/** Joins the group's media room unless a join is running; a failed room is left out. */
internal fun PttForegroundService.joinGroupRoom(groupId: String) {
    if (roomJobs[groupId]?.isActive == true) return
    roomJobs[groupId] = scope.launch {
        val room = openRoom({ graph.api.mediaToken(groupId) }) { connectRoomEvents(it, groupId) } ?: return@launch
        rooms[groupId] = room
        roomsConnectedAt = System.currentTimeMillis()
    }
}

internal fun PttForegroundService.leaveGroupRoom(groupId: String) {
    roomJobs.remove(groupId)?.cancel()
    rooms.remove(groupId)?.let {
        it.disconnect()
        it.release()
    }
    dropRoomAudio(groupId)
}

/** Forgets the tracks, quality and speaker of a room that is gone. */
internal fun PttForegroundService.dropRoomAudio(key: String) {
    replaySinks.entries.removeAll { it.value.first == key }
    connectionQualities.remove(key)
    activeSpeakers.remove(key)
}

internal fun PttForegroundService.attachReplaySink(key: String, track: RemoteAudioTrack) {
    val sink = replayStore.sink(key)
    track.addSink(sink)
    replaySinks[track] = key to sink
}

internal fun PttForegroundService.detachReplaySink(track: RemoteAudioTrack) {
    replaySinks.remove(track)?.let { track.removeSink(it.second) }
}

/** The focused group plays at full volume, other active groups are ducked. */
internal fun PttForegroundService.applyAudioPriority() {
    val active = activeSpeakers.keys.filter { it in groups }.toSet()
    val focus = AudioPriorityPolicy.focusGroupId(
        active,
        groups.values.map { AudioPriorityCandidate(it.id, it.priority, it.id == transmitGroupId) },
    )
    treatments = groups.keys.associateWith {
        when {
            it == focus -> AudioTreatment.FOCUSED
            it in active -> AudioTreatment.DUCKED
            else -> AudioTreatment.INACTIVE
        }
    }
    replaySinks.forEach { (track, sink) -> track.setVolume(if (treatments[sink.first] == AudioTreatment.DUCKED) 0.2 else 1.0) }
}

/** speaker.started / speaker.stopped for a group or private channel. */
internal fun PttForegroundService.onSpeaker(started: Boolean, groupId: String?, channelId: String?, speaker: String?) {
    val key = groupId ?: privateReplayKey(channelId ?: return)
    if (started) {
        activeSpeakers[key] = speaker.orEmpty()
        lastSpeakerKey = key
        replayStore.start(key, speaker.orEmpty(), groups[key]?.name ?: "Private")
    } else {
        activeSpeakers.remove(key)
        if (lastSpeakerKey == key) lastSpeakerKey = activeSpeakers.keys.firstOrNull()
        replayStore.finishAfter(key)
    }
    applyAudioPriority()
    updateRadioAudioSession()
    refreshState()
}

internal fun PttForegroundService.updateRadioAudioSession() {
    val queued = offlinePlaybackBusy || queuedOfflineIds.isNotEmpty()
    if (shouldActivatePttAudio(activeSpeakers.size, recorder != null, replayPlaying, queued)) {
        radioAudioSession.activate()
    } else {
        radioAudioSession.deactivate()
    }
}

/** The worst link quality of the rooms, UNKNOWN when none reported. */
internal fun PttForegroundService.radioQuality(): RadioQuality = connectionQualities.values.maxOfOrNull {
    when (it) {
        ConnectionQuality.EXCELLENT -> RadioQuality.EXCELLENT
        ConnectionQuality.GOOD -> RadioQuality.GOOD
        ConnectionQuality.POOR -> RadioQuality.WEAK
        ConnectionQuality.LOST -> RadioQuality.POOR
        else -> RadioQuality.UNKNOWN
    }
} ?: RadioQuality.UNKNOWN

internal fun communicationAudioAttributes(): AudioAttributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
    .build()

/** Plays the latest received clip; replayPlaying is true until it ends. */
internal fun PttForegroundService.playReplay() {
    val clip = replayStore.latest ?: return
    if (replayPlaying) return
    val player = MediaPlayer()
    val done = {
        player.release()
        replayPlaying = false
        updateRadioAudioSession()
        refreshState()
    }
    replayPlaying = true
    updateRadioAudioSession()
    refreshState("Replay — ${clip.label}")
    runCatching {
        player.setAudioAttributes(communicationAudioAttributes())
        player.setOnPreparedListener { it.start() }
        player.setOnCompletionListener { done() }
        player.setOnErrorListener { _, _, _ -> done(); true }
        player.setDataSource(clip.file.absolutePath)
        player.prepareAsync()
    }.onFailure { done() }
}

/** A stable id of an audio device: its kind and name. */
internal fun AudioDevice.audioRouteId(): String = "${javaClass.simpleName}:$name"

internal fun PttForegroundService.chooseAudioRoute(routeId: String) {
    graph.tokens.audioRouteId = routeId
    selectedAudioRouteId = routeId
    availableAudioDevices.firstOrNull { it.audioRouteId() == routeId }?.let { radioAudioSession.selectDevice(it) }
    refreshState()
}
