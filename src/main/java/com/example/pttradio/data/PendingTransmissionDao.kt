/*
 * Room access to pending_transmissions: insert rows, read the oldest row not in state 'uploaded',
 * set a row's state by id, and count rows not in that state.
 */
package com.example.pttradio.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PendingTransmissionDao {
    /**
     * ABORT makes an insert that hits a key conflict fail instead of replacing the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(item: PendingTransmissionEntity)

    /**
     * Returns null when the table is empty or every row is 'uploaded'.
     */
    @Query("SELECT * FROM pending_transmissions WHERE state != 'uploaded' ORDER BY createdAtMillis ASC LIMIT 1")
    suspend fun nextPending(): PendingTransmissionEntity?

    @Query("UPDATE pending_transmissions SET state = :state WHERE id = :id")
    suspend fun updateState(id: String, state: String)

    @Query("SELECT COUNT(*) FROM pending_transmissions WHERE state != 'uploaded'")
    suspend fun pendingCount(): Int
}
