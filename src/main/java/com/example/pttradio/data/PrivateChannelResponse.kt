/*
 * Serializable private channel between two participants, carrying its floor timeout in seconds.
 */
package com.example.pttradio.data

import kotlinx.serialization.Serializable

@Serializable
data class PrivateChannelResponse(
    val id: String,
    val participantAId: String,
    val participantBId: String,
    val floorTimeoutSeconds: Int,
)
