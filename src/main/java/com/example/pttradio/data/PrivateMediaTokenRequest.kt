/*
 * Serializable request body naming the private channel to get a media token for.
 */
package com.example.pttradio.data

import kotlinx.serialization.Serializable

@Serializable
data class PrivateMediaTokenRequest(val privateChannelId: String)
