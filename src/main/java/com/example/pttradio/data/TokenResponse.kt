/*
 * Serializable token pair and lifetime in seconds, decoded with kotlinx.serialization.
 */
package com.example.pttradio.data

import kotlinx.serialization.Serializable

@Serializable
data class TokenResponse(
    val accessToken: String,
    val refreshToken: String,
    val expiresInSeconds: Int,
)
