/*
 * Serializable reply holding an id, a state string and a duplicate flag.
 */
package com.example.pttradio.data

import kotlinx.serialization.Serializable

@Serializable
data class OfflineUploadResponse(
    val id: String,
    val state: String,
    val duplicate: Boolean,
)
