/*
 * Keeps server endpoints in the server_endpoints table through a Room database. upsert writes one
 * row, inserting it or, when a row with the same apiUrl already exists, updating it instead.
 * listAll reads every row back, ordered by priority and then by discovery time. Both run through
 * performSuspending on the held database, and the upsert uses the adapter pair built in init.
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

@Suppress("CAST_NEVER_SUCCEEDS", "LocalVariableName", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "UnusedVariable")
public class ServerEndpointDao_Impl(
  __db: RoomDatabase,
) : ServerEndpointDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfServerEndpointEntity: EntityUpsertAdapter<ServerEndpointEntity>
  init {
    this.__db = __db
    // The upsert adapter tries this insert first and, on a primary-key conflict, runs the update
    // adapter below instead.
    this.__upsertAdapterOfServerEndpointEntity = EntityUpsertAdapter<ServerEndpointEntity>(object : EntityInsertAdapter<ServerEndpointEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `server_endpoints` (`apiUrl`,`name`,`priority`,`discoveredAtEpochMs`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ServerEndpointEntity) {
        statement.bindText(1, entity.apiUrl)
        statement.bindText(2, entity.name)
        // priority is an Int, so it is widened to Long for SQLite's integer binding.
        statement.bindLong(3, entity.priority.toLong())
        statement.bindLong(4, entity.discoveredAtEpochMs)
      }
    }, object : EntityDeleteOrUpdateAdapter<ServerEndpointEntity>() {
      protected override fun createQuery(): String = "UPDATE `server_endpoints` SET `apiUrl` = ?,`name` = ?,`priority` = ?,`discoveredAtEpochMs` = ? WHERE `apiUrl` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ServerEndpointEntity) {
        statement.bindText(1, entity.apiUrl)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.priority.toLong())
        statement.bindLong(4, entity.discoveredAtEpochMs)
        // The fifth placeholder is the WHERE key, so only the row with the entity's own apiUrl is
        // updated.
        statement.bindText(5, entity.apiUrl)
      }
    })
  }

  /**
   * The false and true arguments make this a writing call run inside a transaction.
   */
  public override suspend fun upsert(endpoint: ServerEndpointEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfServerEndpointEntity.upsert(_connection, endpoint)
  }

  public override suspend fun listAll(): List<ServerEndpointEntity> {
    // Rows with priority 5 come before rows with priority 1, and ties are broken by the later
    // discoveredAtEpochMs first.
    val _sql: String = "SELECT * FROM server_endpoints ORDER BY priority DESC, discoveredAtEpochMs DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are resolved once before stepping, and a missing column throws here
        // rather than inside the loop.
        val _columnIndexOfApiUrl: Int = getColumnIndexOrThrow(_stmt, "apiUrl")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfDiscoveredAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "discoveredAtEpochMs")
        val _result: MutableList<ServerEndpointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ServerEndpointEntity
          val _tmpApiUrl: String
          _tmpApiUrl = _stmt.getText(_columnIndexOfApiUrl)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPriority: Int
          // The stored integer is read as Long and narrowed back to the entity's Int.
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpDiscoveredAtEpochMs: Long
          _tmpDiscoveredAtEpochMs = _stmt.getLong(_columnIndexOfDiscoveredAtEpochMs)
          _item = ServerEndpointEntity(_tmpApiUrl,_tmpName,_tmpPriority,_tmpDiscoveredAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs even when a read throws, so the prepared statement is always released.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column is text or integer, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
