/*
 * Serializable record of a registered device; its optional fields default to null, so decoded
 * input may omit them.
 */
package com.example.pttradio.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val id: String,
    val friendlyName: String,
    val androidVersion: String? = null,
    val appVersion: String? = null,
    val lastSeen: String,
    val lastIp: String? = null,
    val registeredAt: String,
    val revokedAt: String? = null,
)
