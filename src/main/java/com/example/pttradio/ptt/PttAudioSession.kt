/*
 * Wraps an AudioSwitchHandler set up for voice communication with ducking focus, and runs it only
 * while PTT audio is needed. activate and deactivate are synchronized and do nothing when
 * repeated. discoverDevices briefly runs the switch in media mode to fill the device list, and
 * selectDevice only routes while active. The AudioHandler start and stop hooks are empty, so the
 * switch follows this class's own calls. shouldActivatePttAudio decides when audio should be
 * active.
 */
package com.example.pttradio.ptt

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.audio.AudioHandler
import io.livekit.android.audio.AudioSwitchHandler

internal class PttAudioSession(
    context: Context,
) : AudioHandler {
    private val audioSwitch = AudioSwitchHandler(context.applicationContext).apply {
        manageAudioFocus = true
        audioMode = AudioManager.MODE_IN_COMMUNICATION
        focusMode = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
        audioStreamType = AudioManager.STREAM_VOICE_CALL
        audioAttributeUsageType = AudioAttributes.USAGE_VOICE_COMMUNICATION
        audioAttributeContentType = AudioAttributes.CONTENT_TYPE_SPEECH
    }

    /**
     * Guarded by the instance lock in activate, deactivate and discoverDevices, but read without
     * it in selectDevice.
     */
    private var active = false
    override fun start() {
    }

    override fun stop() {
    }

    @Synchronized
    fun activate() {
        if (active) {
            return
        }
        active = true
        audioSwitch.start()
    }

    @Synchronized
    fun deactivate() {
        if (!active) {
            return
        }
        audioSwitch.stop()
        active = false
    }

    // Briefly starts the switch in media mode to enumerate devices, then restores the call settings.
    // Synchronized with activate, so a call session never starts in media mode or is stopped here.
    @Synchronized
    fun discoverDevices() {
        if (active) {
            return
        }
        audioSwitch.manageAudioFocus = false
        audioSwitch.forceHandleAudioRouting = false
        audioSwitch.audioMode = AudioManager.MODE_NORMAL
        audioSwitch.audioStreamType = AudioManager.STREAM_MUSIC
        audioSwitch.audioAttributeUsageType = AudioAttributes.USAGE_MEDIA
        audioSwitch.start()
        audioSwitch.stop()
        // Restores the call settings set at construction, and leaves forceHandleAudioRouting on.
        audioSwitch.manageAudioFocus = true
        audioSwitch.forceHandleAudioRouting = true
        audioSwitch.audioMode = AudioManager.MODE_IN_COMMUNICATION
        audioSwitch.audioStreamType = AudioManager.STREAM_VOICE_CALL
        audioSwitch.audioAttributeUsageType = AudioAttributes.USAGE_VOICE_COMMUNICATION
    }

    fun registerAudioDeviceChangeListener(
        listener: (List<AudioDevice>, AudioDevice?) -> Unit,
    ) {
        audioSwitch.registerAudioDeviceChangeListener(listener)
    }

    fun unregisterAudioDeviceChangeListener(
        listener: (List<AudioDevice>, AudioDevice?) -> Unit,
    ) {
        audioSwitch.unregisterAudioDeviceChangeListener(listener)
    }

    fun getAvailableAudioDevices(): List<AudioDevice> = audioSwitch.availableAudioDevices

    /**
     * Ignored while inactive, so a device chosen before activate is not applied.
     */
    fun selectDevice(device: AudioDevice) {
        if (active) {
            audioSwitch.selectDevice(device)
        }
    }
}

/**
 * Audio is needed when anyone is speaking or any offline recording, replay or queued playback is
 * running; zero speakers and all flags false gives false.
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
