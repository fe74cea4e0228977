/*
 * Room table row holding a status string and its update time for each transmissionId.
 */
package com.example.pttradio.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "offline_receipt_acks")
data class OfflineReceiptAckEntity(
    @PrimaryKey val transmissionId: String,
    val status: String,
    val updatedAtEpochMs: Long
)
