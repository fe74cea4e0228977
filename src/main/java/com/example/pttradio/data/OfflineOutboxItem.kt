/*
 * Serializable record of one outbox entry: its group, recording time, and delivered, played and
 * recipient counts.
 */
package com.example.pttradio.data

import kotlinx.serialization.Serializable

@Serializable
data class OfflineOutboxItem(
    val id: String,
    val groupId: String,
    val recordedAt: String,
    val deliveredCount: Int,
    val playedCount: Int,
    val recipientCount: Int
)
