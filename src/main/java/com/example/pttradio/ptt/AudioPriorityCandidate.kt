/*
 * Holds a group's priority and transmit flag for focus selection.
 */
package com.example.pttradio.ptt

data class AudioPriorityCandidate(
    val groupId: String,
    val priority: Int,
    val isTransmitGroup: Boolean,
)
