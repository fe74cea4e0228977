/*
 * Immutable per-group state; a group has no current speaker and INACTIVE audio treatment unless
 * these are given.
 */
package com.example.pttradio.ptt

data class RadioGroupState(
    val id: String,
    val name: String,
    val priority: Int,
    val canListen: Boolean,
    val canTransmit: Boolean,
    val monitored: Boolean,
    val currentSpeaker: String? = null,
    val audioTreatment: AudioTreatment = AudioTreatment.INACTIVE,
)
