/*
 * Opens downloads.db once per process; the table is created on the first open, and one DownloadDao
 * is shared by all callers.
 */
package db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import database.DownloadDao

/**
 * The app's local database of downloads, one instance per process.
 */
class DatabaseInstance private constructor(context: Context) :
    SQLiteOpenHelper(context, "downloads.db", null, 1) {

    private val downloadDao = DownloadDao(this)

    fun downloadDao() = downloadDao

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(DownloadDao.CREATE_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        @Volatile
        private var instance: DatabaseInstance? = null

        /**
         * Double-checked locking on a volatile field, so two threads can't build two helpers. Only
         * the application context is held.
         */
        fun getInstance(context: Context): DatabaseInstance =
            instance ?: synchronized(this) {
                instance ?: DatabaseInstance(context.applicationContext).also { instance = it }
            }
    }
}
