/*
 * Room row for server_endpoints, keyed by apiUrl, so each URL has at most one row.
 */
package com.example.pttradio.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "server_endpoints")
data class ServerEndpointEntity(
    @PrimaryKey val apiUrl: String,
    val name: String,
    val priority: Int,
    val discoveredAtEpochMs: Long,
)
