/*
 * Serializable contact with shared group ids and a transmit flag; privateChannelId may be omitted
 * when decoding, defaulting to null.
 */
package com.example.pttradio.data

import kotlinx.serialization.Serializable

@Serializable
data class PrivateContact(
    val id: String,
    val username: String,
    val displayName: String,
    val sharedGroupIds: List<String>,
    val canTransmit: Boolean,
    val privateChannelId: String? = null,
)
