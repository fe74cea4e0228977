/*
 * Holds one user's id, username and display name as a kotlinx-serializable value.
 */
package com.example.pttradio.data

import kotlinx.serialization.Serializable

@Serializable
data class BootstrapUser(
    val id: String,
    val username: String,
    val displayName: String,
)
