package com.example.pttradio.data

/**
 * A group the signed-in user belongs to, as bootstrap returned it.
 */
data class GroupEntity(
    val id: String,
    val name: String,
    val priority: Int,
    val floorTimeoutSeconds: Int,
    val canListen: Boolean,
    val canTransmit: Boolean,
)
