package com.example.pttradio.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One offline recording waiting for upload; state is "pending" until the worker finishes it.
 */
@Entity(tableName = "pending_transmissions")
data class PendingTransmissionEntity(
    @PrimaryKey val id: String,
    val groupId: String,
    val recordedAt: String,
    val durationMs: Int,
    val encryptedPath: String,
    val state: String,
    val createdAtMillis: Long,
)
