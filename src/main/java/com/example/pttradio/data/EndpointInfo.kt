package com.example.pttradio.data

import kotlinx.serialization.Serializable

/**
 * One server the app can use: its REST base URL and its signalling WebSocket URL.
 */
@Serializable
data class EndpointInfo(
    val name: String,
    val apiUrl: String,
    val signallingUrl: String,
)
