/*
 * A process-wide hub that holds the shared radio state flow and forwards PTT presses and radio
 * commands to whichever input and controls are attached. Attaching replaces the previous handler.
 * Each forwarding call returns null and does nothing when nothing is attached.
 */
package com.example.pttradio.ptt

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object PttController {
    /**
     * Volatile so that an attach on one thread is seen by presses forwarded on another.
     */
    @Volatile
    private var input: PttInput? = null

    @Volatile
    private var controls: RadioControls? = null

    private val mutableState = MutableStateFlow(RadioState())

    /**
     * Read-only view; changes go through update.
     */
    val state: StateFlow<RadioState> = mutableState.asStateFlow()

    fun attach(input: PttInput) {
        this.input = input
    }

    /**
     * The identity check keeps a stale handler's detach from clearing a newer one attached since.
     */
    fun detach(input: PttInput) {
        if (this.input === input) {
            this.input = null
        }
    }

    fun attachControls(controls: RadioControls) {
        this.controls = controls
    }

    /**
     * Same identity guard as detach, applied to the controls holder.
     */
    fun detachControls(controls: RadioControls) {
        if (this.controls === controls) {
            this.controls = null
        }
    }

    /**
     * The transform receives the current state, and its result replaces the state as a whole;
     * atomic, so the transform runs again when another update came first.
     */
    fun update(transform: (RadioState) -> RadioState) {
        mutableState.update(transform)
    }

    fun pressed() = input?.onPressed()

    fun released() = input?.onReleased()

    fun selectTransmitGroup(groupId: String) = controls?.selectTransmitGroup(groupId)

    fun setGroupMonitored(groupId: String, monitored: Boolean) = controls?.setGroupMonitored(groupId, monitored)

    fun selectAudioRoute(routeId: String) = controls?.selectAudioRoute(routeId)

    fun replayLast() = controls?.replayLast()

    fun selectPrivateContact(userId: String) = controls?.selectPrivateContact(userId)

    fun clearPrivateTarget() = controls?.clearPrivateTarget()

    fun setHeadsetPttEnabled(enabled: Boolean) = controls?.setHeadsetPttEnabled(enabled)

    fun setVolumeKeyPttEnabled(enabled: Boolean) = controls?.setVolumeKeyPttEnabled(enabled)

    fun setRuggedPttKeyCode(keyCode: Int?) = controls?.setRuggedPttKeyCode(keyCode)
}
