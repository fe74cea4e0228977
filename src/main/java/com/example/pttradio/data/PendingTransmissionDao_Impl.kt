package com.example.pttradio.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "LocalVariableName", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "UnusedVariable")
public class PendingTransmissionDao_Impl(
  __db: RoomDatabase,
) : PendingTransmissionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPendingTransmissionEntity: EntityInsertAdapter<PendingTransmissionEntity>
  init {
    this.__db = __db
    // OR ABORT: a second row with an existing id throws a constraint error and inserts nothing.
    this.__insertAdapterOfPendingTransmissionEntity = object : EntityInsertAdapter<PendingTransmissionEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `pending_transmissions` (`id`,`groupId`,`recordedAt`,`durationMs`,`encryptedPath`,`state`,`createdAtMillis`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingTransmissionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.groupId)
        statement.bindText(3, entity.recordedAt)
        statement.bindLong(4, entity.durationMs.toLong())
        statement.bindText(5, entity.encryptedPath)
        statement.bindText(6, entity.state)
        statement.bindLong(7, entity.createdAtMillis)
      }
    }
  }

  public override suspend fun insert(item: PendingTransmissionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingTransmissionEntity.insert(_connection, item)
  }

  public override suspend fun nextPending(): PendingTransmissionEntity? {
    val _sql: String = "SELECT * FROM pending_transmissions WHERE state != 'uploaded' ORDER BY createdAtMillis ASC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recordedAt")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfEncryptedPath: Int = getColumnIndexOrThrow(_stmt, "encryptedPath")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _result: PendingTransmissionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpRecordedAt: String
          _tmpRecordedAt = _stmt.getText(_columnIndexOfRecordedAt)
          val _tmpDurationMs: Int
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs).toInt()
          val _tmpEncryptedPath: String
          _tmpEncryptedPath = _stmt.getText(_columnIndexOfEncryptedPath)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          _result = PendingTransmissionEntity(_tmpId,_tmpGroupId,_tmpRecordedAt,_tmpDurationMs,_tmpEncryptedPath,_tmpState,_tmpCreatedAtMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateState(id: String, state: String) {
    // The named parameters :state and :id become positional ? in the order they appear.
    val _sql: String = "UPDATE pending_transmissions SET state = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM pending_transmissions WHERE state != 'uploaded'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column is a String, Int or Long, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
