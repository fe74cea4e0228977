package com.example.pttradio.data

import kotlinx.serialization.Serializable

@Serializable
data class OfflineInboxItem(
    val id: String,
    val groupId: String,
    val username: String,
    val recordedAt: String,
    val durationMs: Int,
)
