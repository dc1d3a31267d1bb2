/*
 * Keeps queued updates in one SQLite table, with one column for each AsyncUpdate field.
 * SQLiteOpenHelper opens the file lazily on the first readableDatabase or writableDatabase access
 * and calls onCreate only when the file is new.
 */
package sh.locus.lotr.sdk.db

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import javax.inject.Inject
import javax.inject.Singleton

/** The queue of AsyncUpdate rows in the SDK's SQLite database; a row stays until it is synced. */
@Singleton
class AsyncUpdateDao @Inject constructor(context: Context) :
    SQLiteOpenHelper(context, "lotr_sdk.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The autoincrement id keeps rows in insertion order, which readers use to find the
        // newest.
        db.execSQL(
            "CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, " +
                "sync_key TEXT NOT NULL, data TEXT, metadata TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun insert(asyncUpdate: AsyncUpdate) {
        val values = ContentValues().apply {
            put("type", asyncUpdate.type)
            put("sync_key", asyncUpdate.syncKey)
            put("data", asyncUpdate.dataOrNull)
            put("metadata", asyncUpdate.metadata)
        }
        // insertOrThrow raises SQLException on failure instead of returning -1.
        writableDatabase.insertOrThrow(TABLE, null, values)
    }

    /**
     * Counts every row in the table, whatever its type or key.
     */
    fun getUnsentCount() = DatabaseUtils.queryNumEntries(readableDatabase, TABLE).toInt()

    companion object {
        const val TABLE = "async_update"
    }
}
