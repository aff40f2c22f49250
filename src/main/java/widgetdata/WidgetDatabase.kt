/*
 * Stores completions in one SQLite table whose key is a random UUID string. Every call opens a
 * helper and closes it again around a single block. recordCompletion inserts one row. probe
 * reports the file, the table and the row count, and does not create a database that is not there
 * yet. writeTest inserts one row and then deletes it. CompletionTest opens the same file directly,
 * so the file, table and column names are shared with it.
 */
package widgetdata

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

/** The app's completions, in a SQLite database of the app. */
object WidgetDatabase {

    private const val NAME = "widget.db"
    private const val TABLE = "completions"

    /**
     * Schema version 1: onCreate makes the table the first time the helper opens a file that does
     * not exist.
     */
    private class Helper(context: Context) : SQLiteOpenHelper(context, NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (id TEXT PRIMARY KEY, user_id TEXT NOT NULL, " +
                    "note TEXT NOT NULL, created_at INTEGER NOT NULL)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /**
     * use closes the helper once block returns, so block must not keep or return the
     * SQLiteDatabase; T is whatever block computes from it.
     */
    private fun <T> withDatabase(context: Context, block: (SQLiteDatabase) -> T): T =
        Helper(context.applicationContext).use { block(it.writableDatabase) }

    /** Stores one completion and returns its new id. */
    fun recordCompletion(context: Context, userId: String, note: String): String = withDatabase(context) { db ->
        val id = UUID.randomUUID().toString()
        // insertOrThrow throws SQLException on a duplicate id or a NULL in a NOT NULL column,
        // where insert would return -1.
        db.insertOrThrow(TABLE, null, ContentValues().apply {
            put("id", id)
            put("user_id", userId)
            put("note", note)
            put("created_at", System.currentTimeMillis())
        })
        id
    }

    /** Whether the database and its table are there, and how many completions it holds. */
    fun probe(context: Context): Map<String, Any?> {
        val path = context.getDatabasePath(NAME)
        // Returning early here keeps probe from creating the file, since writableDatabase would
        // create both the file and the table.
        if (!path.exists()) {
            return mapOf("path" to path.path, "dbExists" to false, "tableExists" to false, "count" to null)
        }
        return withDatabase(context) { db ->
            val tables = DatabaseUtils.longForQuery(
                db, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf(TABLE)
            )
            mapOf(
                "path" to path.path,
                "dbExists" to true,
                "tableExists" to (tables > 0),
                "count" to if (tables > 0) DatabaseUtils.queryNumEntries(db, TABLE).toInt() else null
            )
        }
    }

    /** Writes a row and takes it back out; "ok" tells whether both worked. */
    fun writeTest(context: Context): Map<String, Any?> {
        val id = recordCompletion(context, "", "")
        val deleted = withDatabase(context) { it.delete(TABLE, "id = ?", arrayOf(id)) }
        // ok is true only when exactly one row was deleted. The insert and the delete each run on
        // their own helper.
        return mapOf("id" to id, "deleted" to deleted, "ok" to (deleted == 1))
    }
}
