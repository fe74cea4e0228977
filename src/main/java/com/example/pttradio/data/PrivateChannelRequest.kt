/*
 * Serializable request body carrying the user id for a private channel.
 */
package com.example.pttradio.data

import kotlinx.serialization.Serializable

@Serializable
data class PrivateChannelRequest(val userId: String)
