// Stand-in for LiveKit's audioswitch fork (com.github.davidliu:audioswitch), which is not served here:
// not the real library, only the members LiveKit's AudioSwitchHandler and the app call. It lists
// earpiece, speakerphone and a plugged wired headset; Bluetooth is never found.
package com.twilio.audioswitch

import android.content.Context
import android.media.AudioManager

sealed class AudioDevice {
    abstract val name: String

    data class BluetoothHeadset(override val name: String = "Bluetooth") : AudioDevice()

    data class WiredHeadset(override val name: String = "Wired Headset") : AudioDevice()

    data class Earpiece(override val name: String = "Earpiece") : AudioDevice()

    data class Speakerphone(override val name: String = "Speakerphone") : AudioDevice()
}

/**
 * Devices are ordered by preferredDeviceList; the first is selected unless the caller chose one that
 * is still listed.
 */
abstract class AbstractAudioSwitch(
    context: Context,
    loggingEnabled: Boolean,
    audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener,
    private val preferredDeviceList: List<Class<out AudioDevice>>,
) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var listener: ((List<AudioDevice>, AudioDevice?) -> Unit)? = null
    private var chosen: AudioDevice? = null
    var availableAudioDevices: List<AudioDevice> = emptyList()
        private set
    var selectedAudioDevice: AudioDevice? = null
        private set
    var audioAttributeContentType = 0
    var audioAttributeUsageType = 0
    var audioMode = AudioManager.MODE_NORMAL
    var audioStreamType = AudioManager.STREAM_VOICE_CALL
    var focusMode = AudioManager.AUDIOFOCUS_GAIN
    var forceHandleAudioRouting = false
    var manageAudioFocus = true

    fun start(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        this.listener = listener
        update()
    }

    /** Applies the audio mode; stop sets it back to normal. */
    fun activate() {
        audioManager.mode = audioMode
    }

    fun selectDevice(audioDevice: AudioDevice?) {
        chosen = audioDevice
        update()
    }

    fun stop() {
        listener = null
        chosen = null
        availableAudioDevices = emptyList()
        selectedAudioDevice = null
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    // isWiredHeadsetOn is deprecated but still answers on every API level the app supports.
    @Suppress("DEPRECATION")
    private fun update() {
        val callback = listener ?: return
        val found = listOfNotNull(
            AudioDevice.WiredHeadset().takeIf { audioManager.isWiredHeadsetOn },
            AudioDevice.Earpiece(),
            AudioDevice.Speakerphone(),
        )
        availableAudioDevices = found.sortedBy { device -> preferredDeviceList.indexOf(device.javaClass).let { if (it < 0) Int.MAX_VALUE else it } }
        selectedAudioDevice = chosen?.takeIf { it in availableAudioDevices } ?: availableAudioDevices.first()
        callback(availableAudioDevices, selectedAudioDevice)
    }
}

class AudioSwitch(
    context: Context,
    loggingEnabled: Boolean,
    audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener,
    preferredDeviceList: List<Class<out AudioDevice>>,
) : AbstractAudioSwitch(context, loggingEnabled, audioFocusChangeListener, preferredDeviceList)

class LegacyAudioSwitch(
    context: Context,
    loggingEnabled: Boolean,
    audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener,
    preferredDeviceList: List<Class<out AudioDevice>>,
) : AbstractAudioSwitch(context, loggingEnabled, audioFocusChangeListener, preferredDeviceList)
