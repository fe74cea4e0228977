/*
 * Serializable login credentials plus device and version details; all six fields are required,
 * since none has a default.
 */
package com.example.pttradio.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    val deviceId: String,
    val friendlyName: String,
    val androidVersion: String,
    val appVersion: String
)
