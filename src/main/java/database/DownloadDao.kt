/*
 * Keeps download rows in one SQLite table, opened through the SQLiteOpenHelper it is given. Writes
 * map the whole entity to columns through toValues, and find maps a row back by column position,
 * so the table's column order and the constructor's parameter order must match.
 */
package database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DownloadDao(private val helper: SQLiteOpenHelper) {

    fun insert(entity: DownloadEntity) {
        // A clash on id deletes the old row and writes this one, so every column the entity leaves
        // at its default is reset, e.g. downloadedBytes goes back to 0.
        helper.writableDatabase.insertWithOnConflict(
            TABLE, null, entity.toValues(), SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /** Writes all of the row's columns. */
    fun update(entity: DownloadEntity) {
        // Writes nothing when no row has this id; it never inserts.
        helper.writableDatabase.update(TABLE, entity.toValues(), "id = ?", arrayOf(entity.id.toString()))
    }

    /**
     * A null column list selects every column in table order, so index 4 is totalBytes and 12 is
     * releaseDate. use also closes the cursor on the early null return.
     */
    fun find(id: Int): DownloadEntity? =
        helper.readableDatabase.query(TABLE, null, "id = ?", arrayOf(id.toString()), null, null, null)
            .use { cursor ->
                if (!cursor.moveToFirst()) return null
                with(cursor) {
                    DownloadEntity(
                        getInt(0), getString(1), getString(2), getString(3), getLong(4), getLong(5),
                        getLong(6), getString(7), getString(8), getString(9), getString(10),
                        getString(11), getString(12)
                    )
                }
            }

    private fun DownloadEntity.toValues() = ContentValues().apply {
        put("id", id)
        put("sourceId", sourceId)
        put("eTag", eTag)
        put("status", status)
        put("totalBytes", totalBytes)
        put("downloadedBytes", downloadedBytes)
        put("lastModified", lastModified)
        put("failureReason", failureReason)
        put("title", title)
        put("artists", artists)
        put("album", album)
        put("cover", cover)
        put("releaseDate", releaseDate)
    }

    companion object {
        /** The columns in DownloadEntity's order, which find reads them by. */
        const val CREATE_TABLE = "CREATE TABLE downloads (id INTEGER PRIMARY KEY, " +
            "sourceId TEXT NOT NULL, eTag TEXT NOT NULL, status TEXT NOT NULL, " +
            "totalBytes INTEGER NOT NULL, downloadedBytes INTEGER NOT NULL, " +
            "lastModified INTEGER NOT NULL, failureReason TEXT NOT NULL, title TEXT, " +
            "artists TEXT, album TEXT, cover TEXT, releaseDate TEXT)"
        private const val TABLE = "downloads"
    }
}
