/*
 * Holds one group's identity, priority, floor timeout in seconds and listen and transmit
 * permissions as kotlinx serializable data.
 */
package com.example.pttradio.data

import kotlinx.serialization.Serializable

@Serializable
data class BootstrapGroup(
    val id: String,
    val name: String,
    val priority: Int,
    val floorTimeoutSeconds: Int,
    val canListen: Boolean,
    val canTransmit: Boolean
)
