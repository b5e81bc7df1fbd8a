/*
 * Opens the engine's SQLite store and creates its settings and sessions tables.
 */
package llm

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Keeps the engine's store, the SQLite database file at path. */
class DatabaseHelper(context: Context, path: String) : SQLiteOpenHelper(context, path, null, 1) {
    /**
     * Runs only for a new file. Both tables key on their first column, so INSERT OR REPLACE
     * overwrites a row with the same key.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)")
        db.execSQL("CREATE TABLE sessions (name TEXT PRIMARY KEY, speaker TEXT, vector TEXT, label TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
