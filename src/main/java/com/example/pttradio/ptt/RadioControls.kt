/*
 * Declares radio commands: picking a private contact or transmit group, toggling group monitoring,
 * clearing the private target, replay, PTT key options and audio routing.
 */
package com.example.pttradio.ptt

interface RadioControls {
    fun selectPrivateContact(userId: String)

    fun selectTransmitGroup(groupId: String)

    fun setGroupMonitored(
        groupId: String,
        monitored: Boolean,
    )

    fun clearPrivateTarget()

    fun replayLast()

    fun setVolumeKeyPttEnabled(enabled: Boolean)

    fun setHeadsetPttEnabled(enabled: Boolean)

    fun setRuggedPttKeyCode(keyCode: Int?)

    fun selectAudioRoute(routeId: String)
}
