/*
 * Declares suspend access to the offline_receipt_acks table, keyed by transmissionId; nextPending
 * picks PLAYED rows before all others, oldest updatedAtEpochMs first.
 */
package com.example.pttradio.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface OfflineReceiptAckDao {
    /**
     * Inserts, or replaces the row sharing this transmissionId.
     */
    @Upsert
    suspend fun upsert(item: OfflineReceiptAckEntity)

    @Query("SELECT * FROM offline_receipt_acks WHERE transmissionId = :id")
    suspend fun find(id: String): OfflineReceiptAckEntity?

    @Query("SELECT * FROM offline_receipt_acks ORDER BY CASE status WHEN 'PLAYED' THEN 0 ELSE 1 END, updatedAtEpochMs LIMIT 1")
    suspend fun nextPending(): OfflineReceiptAckEntity?

    @Query("DELETE FROM offline_receipt_acks WHERE transmissionId = :id")
    suspend fun delete(id: String)
}
