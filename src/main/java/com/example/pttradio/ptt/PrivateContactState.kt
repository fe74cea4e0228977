/*
 * Describes a private contact's channel, transmit permission and readiness.
 */
package com.example.pttradio.ptt

data class PrivateContactState(
    val userId: String,
    val displayName: String,
    val canTransmit: Boolean,
    val channelId: String?,
    val ready: Boolean,
)
