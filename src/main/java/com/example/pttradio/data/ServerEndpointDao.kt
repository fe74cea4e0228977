/*
 * Room access to saved server endpoints; listAll orders by priority, then newest discovery, both
 * descending.
 */
package com.example.pttradio.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface ServerEndpointDao {
    @Upsert
    suspend fun upsert(endpoint: ServerEndpointEntity)

    @Query("SELECT * FROM server_endpoints ORDER BY priority DESC, discoveredAtEpochMs DESC")
    suspend fun listAll(): List<ServerEndpointEntity>
}
