/*
 * Serializable reply carrying an id, a status string and three integer counts.
 */
package com.example.pttradio.data

import kotlinx.serialization.Serializable

@Serializable
data class OfflineReceiptResponse(
    val id: String,
    val status: String,
    val deliveredCount: Int,
    val playedCount: Int,
    val recipientCount: Int,
)
