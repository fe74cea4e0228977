/*
 * Serializable request body pairing a refresh token with this device's id.
 */
package com.example.pttradio.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshTokenRequest(val refreshToken: String, val deviceId: String)
