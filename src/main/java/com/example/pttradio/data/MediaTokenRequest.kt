/*
 * Serializable request naming one group by its ID; the field is required.
 */
package com.example.pttradio.data

import kotlinx.serialization.Serializable

@Serializable
data class MediaTokenRequest(
    val groupId: String
)
