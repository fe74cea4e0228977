/*
 * Serializable pair of a URL and a token; both are required, since neither has a default.
 */
package com.example.pttradio.data

import kotlinx.serialization.Serializable

@Serializable
data class MediaTokenResponse(
    val url: String,
    val token: String
)
