package com.example.pttradio.data

import kotlinx.serialization.Serializable

/**
 * A session on the local server; the app stores it like a TokenResponse.
 */
@Serializable
data class LocalResumeResponse(
    val accessToken: String,
    val refreshToken: String,
    val expiresInSeconds: Int,
)
