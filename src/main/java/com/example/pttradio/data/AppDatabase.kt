package com.example.pttradio.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [ServerEndpointEntity::class, PendingTransmissionEntity::class, OfflineReceiptAckEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun endpoints(): ServerEndpointDao

    abstract fun pendingTransmissions(): PendingTransmissionDao

    abstract fun offlineReceiptAcks(): OfflineReceiptAckDao
}
