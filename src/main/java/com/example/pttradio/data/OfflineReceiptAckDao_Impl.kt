/*
 * Implements the receipt-ack DAO over a RoomDatabase, running every call inside performSuspending,
 * which supplies a connection to the block. The boolean flags passed there mark the two reads as
 * read-only and run the two writes in a transaction. Upsert goes through an adapter that pairs an
 * INSERT with an UPDATE keyed by transmissionId. The reads prepare a statement, map at most one
 * row into an OfflineReceiptAckEntity and close the statement in finally. Delete binds the id and
 * steps once.
 */
package com.example.pttradio.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "ktlint:standard:filename", "ktlint:standard:function-naming", "ktlint:suppress")
public class OfflineReceiptAckDao_Impl(
  __db: RoomDatabase,
) : OfflineReceiptAckDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfOfflineReceiptAckEntity: EntityUpsertAdapter<OfflineReceiptAckEntity>
  init {
    this.__db = __db
    // The upsert adapter runs the INSERT first and, when it hits a unique-key conflict, runs the
    // UPDATE with the same entity, so upserting transmission "a" twice overwrites its status and
    // time instead of throwing.
    this.__upsertAdapterOfOfflineReceiptAckEntity = EntityUpsertAdapter<OfflineReceiptAckEntity>(object : EntityInsertAdapter<OfflineReceiptAckEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `offline_receipt_acks` (`transmissionId`,`status`,`updatedAtEpochMs`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OfflineReceiptAckEntity) {
        // Bind positions follow the column order in the INSERT text: id, status, time.
        statement.bindText(1, entity.transmissionId)
        statement.bindText(2, entity.status)
        statement.bindLong(3, entity.updatedAtEpochMs)
      }
    }, object : EntityDeleteOrUpdateAdapter<OfflineReceiptAckEntity>() {
      protected override fun createQuery(): String = "UPDATE `offline_receipt_acks` SET `transmissionId` = ?,`status` = ?,`updatedAtEpochMs` = ? WHERE `transmissionId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: OfflineReceiptAckEntity) {
        statement.bindText(1, entity.transmissionId)
        statement.bindText(2, entity.status)
        statement.bindLong(3, entity.updatedAtEpochMs)
        // The fourth placeholder is the WHERE key, and it is bound to the same value as the first,
        // so the primary key itself never changes.
        statement.bindText(4, entity.transmissionId)
      }
    })
  }

  public override suspend fun upsert(item: OfflineReceiptAckEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfOfflineReceiptAckEntity.upsert(_connection, item)
  }

  public override suspend fun find(id: String): OfflineReceiptAckEntity? {
    val _sql: String = "SELECT * FROM offline_receipt_acks WHERE transmissionId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQLite parameter indexes are 1-based, so the only placeholder is 1.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        // Columns are looked up by name once per call; a missing column throws rather than reading
        // the wrong field.
        val _columnIndexOfTransmissionId: Int = getColumnIndexOrThrow(_stmt, "transmissionId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")
        val _result: OfflineReceiptAckEntity?
        if (_stmt.step()) {
          val _tmpTransmissionId: String
          _tmpTransmissionId = _stmt.getText(_columnIndexOfTransmissionId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _result = OfflineReceiptAckEntity(_tmpTransmissionId,_tmpStatus,_tmpUpdatedAtEpochMs)
        } else {
          // No row for this id gives null, not an exception.
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, stepping or reading throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun nextPending(): OfflineReceiptAckEntity? {
    // Example: rows (a, DELIVERED, 100) and (b, PLAYED, 500) return b, because PLAYED ranks 0 and
    // DELIVERED ranks 1; the earlier time only breaks ties within a rank. An empty table returns
    // null.
    val _sql: String = "SELECT * FROM offline_receipt_acks ORDER BY CASE status WHEN 'PLAYED' THEN 0 ELSE 1 END, updatedAtEpochMs LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTransmissionId: Int = getColumnIndexOrThrow(_stmt, "transmissionId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")
        val _result: OfflineReceiptAckEntity?
        if (_stmt.step()) {
          val _tmpTransmissionId: String
          _tmpTransmissionId = _stmt.getText(_columnIndexOfTransmissionId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _result = OfflineReceiptAckEntity(_tmpTransmissionId,_tmpStatus,_tmpUpdatedAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: String) {
    val _sql: String = "DELETE FROM offline_receipt_acks WHERE transmissionId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        // One step runs the delete; an id with no row deletes nothing and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to String or Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
