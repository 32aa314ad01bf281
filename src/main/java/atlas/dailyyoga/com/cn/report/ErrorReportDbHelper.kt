/*
 * Keeps error report bodies in a SQLite table that works as a send queue, where each row is either
 * pending or sending. getInstance hands out one shared helper per database and table pair. Callers
 * insert bodies, then queryAndMarkSending takes the oldest pending rows, flags them as sending and
 * returns their ids with the bodies joined into a JSON array. After the upload, delete removes
 * those ids or resetPending puts them back in the queue, while resetAllSending returns every
 * sending row to pending. Database errors are caught and logged, so methods fall back to null, 0
 * or doing nothing.
 */
package atlas.dailyyoga.com.cn.report

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class ErrorReportDbHelper(
    context: Context,
    dbName: String,
    private val tableName: String
) : SQLiteOpenHelper(context.applicationContext, dbName, null, DB_VERSION) {

    /**
     * The table name is part of the tag, so log lines from different helpers can be told apart.
     */
    private val tag = "ErrorReport_DbHelper[$tableName]"

    companion object {
        private const val DB_VERSION = 1
        private const val COL_DATA = "data"
        private const val COL_CREATED_AT = "created_at"
        private const val COL_STATUS = "status"
        private const val STATUS_PENDING = 0
        private const val STATUS_SENDING = 1

        private val instances = ConcurrentHashMap<String, ErrorReportDbHelper>()

        fun getInstance(context: Context, dbName: String, tableName: String): ErrorReportDbHelper {
            // computeIfAbsent is atomic, so concurrent callers share one helper; for example
            // dbName "errors" with table "crash" uses the key "errors_crash".
            return instances.computeIfAbsent("${dbName}_${tableName}") {
                ErrorReportDbHelper(context.applicationContext, dbName, tableName)
            }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        Log.d(tag, "onCreate: creating table $tableName")
        // New rows default to pending, and created_at sets the order in which rows are sent.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $tableName (_id INTEGER PRIMARY KEY AUTOINCREMENT,$COL_DATA TEXT NOT NULL,$COL_CREATED_AT INTEGER NOT NULL,$COL_STATUS INTEGER NOT NULL DEFAULT $STATUS_PENDING)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.d(tag, "onUpgrade: $oldVersion -> $newVersion, drop and recreate $tableName")
        // Any version bump throws away every stored report before the table is rebuilt.
        db.execSQL("DROP TABLE IF EXISTS $tableName")
        onCreate(db)
    }

    /**
     * A failed insert is only logged, so that body is not queued.
     */
    fun insert(body: String) {
        try {
            val db = writableDatabase
            val values = ContentValues().apply {
                put(COL_DATA, body)
                put(COL_CREATED_AT, System.currentTimeMillis())
                put(COL_STATUS, STATUS_PENDING)
            }
            val rowId = db.insert(tableName, null, values)
            Log.d(tag, "insert: rowId=$rowId body=$body")
        } catch (e: SQLiteException) {
            Log.e(tag, "insert: failed ${e.message}")
        }
    }

    /**
     * @return Pair(ids, jsonArray), or null if there are no pending records or the query fails
     */
    fun queryAndMarkSending(limit: Int): Pair<List<Long>, String>? {
        val ids = mutableListOf<Long>()
        val bodies = mutableListOf<String>()
        try {
            val db = readableDatabase
            // Reads at most limit pending rows, oldest first; rows already marked sending are
            // skipped.
            val cursor = db.query(
                tableName,
                arrayOf("_id", COL_DATA),
                "$COL_STATUS = ?",
                arrayOf(STATUS_PENDING.toString()),
                null, null,
                "$COL_CREATED_AT ASC",
                limit.toString()
            )
            cursor.use { c ->
                while (c.moveToNext()) {
                    ids.add(c.getLong(c.getColumnIndexOrThrow("_id")))
                    // Bodies are stored and joined as-is, so each one must already be a JSON value
                    // for the joined array to be valid.
                    bodies.add(c.getString(c.getColumnIndexOrThrow(COL_DATA)))
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "queryAndMarkSending: failed ${e.message}")
            return null
        }

        if (ids.isEmpty()) {
            Log.d(tag, "queryAndMarkSending: no pending records")
            return null
        }

        Log.d(tag, "queryAndMarkSending: fetched ${ids.size} records, ids=$ids")
        // A failed status update is only logged, so the rows stay pending but are still returned.
        markSending(ids)

        // For example, bodies {"a":1} and {"b":2} become [{"a":1},{"b":2}].
        val jsonArray = "[" + bodies.joinToString(",") + "]"
        return Pair(ids, jsonArray)
    }

    fun delete(ids: List<Long>) {
        try {
            // Builds one bind placeholder per id; for example ids [3, 7] give "_id IN (?,?)" with
            // the arguments "3" and "7".
            val placeholder = ids.joinToString(",") { "?" }
            val db = writableDatabase
            val deleted = db.delete(
                tableName,
                "_id IN ($placeholder)",
                ids.map { it.toString() }.toTypedArray()
            )
            Log.d(tag, "delete: ids=$ids affected=$deleted")
        } catch (e: Exception) {
            Log.e(tag, "delete: failed ${e.message}")
        }
    }

    /**
     * Pending rows are picked up again by the next queryAndMarkSending.
     */
    fun resetPending(ids: List<Long>) {
        Log.d(tag, "resetPending: ids=$ids")
        updateStatus(ids, STATUS_PENDING)
    }

    /**
     * Resets every sending row, not just a given set of ids.
     */
    fun resetAllSending() {
        try {
            val db = writableDatabase
            val values = ContentValues().apply {
                put(COL_STATUS, STATUS_PENDING)
            }
            val affected = db.update(
                tableName, values,
                "$COL_STATUS = ?",
                arrayOf(STATUS_SENDING.toString())
            )
            Log.d(tag, "resetAllSending: affected=$affected")
        } catch (e: Exception) {
            Log.e(tag, "resetAllSending: failed ${e.message}")
        }
    }

    fun countPending(): Int {
        return try {
            val db = readableDatabase
            val cursor = db.query(
                tableName, arrayOf("_id"),
                "$COL_STATUS = ?",
                arrayOf(STATUS_PENDING.toString()),
                null, null, null
            )
            // Counts rows by reading a cursor over their ids, and returns 0 on failure, the same
            // result as an empty queue.
            val count = cursor.use { c -> c.count }
            Log.d(tag, "countPending: $count")
            count
        } catch (e: Exception) {
            Log.e(tag, "countPending: failed ${e.message}")
            0
        }
    }

    private fun markSending(ids: List<Long>) {
        Log.d(tag, "markSending: ids=$ids")
        updateStatus(ids, STATUS_SENDING)
    }

    /**
     * Shared by markSending and resetPending; the number of updated rows is not checked.
     */
    private fun updateStatus(ids: List<Long>, status: Int) {
        try {
            val placeholder = ids.joinToString(",") { "?" }
            val db = writableDatabase
            val values = ContentValues().apply {
                put(COL_STATUS, status)
            }
            db.update(
                tableName, values,
                "_id IN ($placeholder)",
                ids.map { it.toString() }.toTypedArray()
            )
        } catch (e: Exception) {
            Log.e(tag, "updateStatus failed: ${e.message}")
        }
    }
}
