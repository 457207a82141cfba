/*
 * Keeps a signage device's local storage in SQLite. It holds key/value device state, one cached
 * JSON blob each for the playlist and the schedule, and a map from remote media URLs to downloaded
 * local files with their sizes. SQLiteOpenHelper builds the four tables on a fresh install and
 * migrates older files to version 3. Each accessor opens the readable or writable database through
 * the helper, runs one query or statement, and closes any cursor it opened. When nothing is
 * stored, readers return null, 0 or an empty list.
 */
package com.example.ugolive_wall.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class AppDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val DATABASE_NAME = "ugo_signage.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version. A
         * file still at version 1 runs both upgrade blocks, and one at version 2 runs only the
         * second.
         */
        const val DATABASE_VERSION = 3
    }

    /**
     * Runs only when the database file does not exist yet. Its schema must match what onUpgrade
     * leaves at version 3, so that fresh and upgraded devices see the same tables.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE device_state (
                key_name TEXT PRIMARY KEY,
                val_value TEXT,
                updated_at INTEGER
            )
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE playlist_cache (
                id INTEGER PRIMARY KEY,
                json_blob TEXT,
                saved_at INTEGER
            )
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE schedule_cache (
                id INTEGER PRIMARY KEY,
                json_blob TEXT,
                saved_at INTEGER
            )
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE media_prefetch (
                remote_url TEXT PRIMARY KEY,
                local_path TEXT,
                file_size INTEGER,
                saved_at INTEGER
            )
        """.trimIndent())
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Drops the legacy tables. device_state is created with IF NOT EXISTS, so any rows it
        // already holds survive.
        if (oldVersion < 2) {
            db.execSQL("DROP TABLE IF EXISTS playlist_items")
            db.execSQL("DROP TABLE IF EXISTS pop_queue")
            db.execSQL("DROP TABLE IF EXISTS settings_cache")
            db.execSQL("DROP TABLE IF EXISTS news_cache")
            db.execSQL("DROP TABLE IF EXISTS geo_cache")
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS device_state (
                    key_name TEXT PRIMARY KEY,
                    val_value TEXT,
                    updated_at INTEGER
                )
            """.trimIndent())
        }
        if (oldVersion < 3) {
            // These three tables are dropped and rebuilt, not altered, so cached blobs and
            // prefetch rows are lost on upgrade. Only rows go: files at any local_path are not
            // touched here.
            db.execSQL("DROP TABLE IF EXISTS playlist_cache")
            db.execSQL("DROP TABLE IF EXISTS schedule_cache")
            db.execSQL("DROP TABLE IF EXISTS media_prefetch")
            db.execSQL("""
                CREATE TABLE playlist_cache (
                    id INTEGER PRIMARY KEY,
                    json_blob TEXT,
                    saved_at INTEGER
                )
            """.trimIndent())
            db.execSQL("""
                CREATE TABLE schedule_cache (
                    id INTEGER PRIMARY KEY,
                    json_blob TEXT,
                    saved_at INTEGER
                )
            """.trimIndent())
            db.execSQL("""
                CREATE TABLE media_prefetch (
                    remote_url TEXT PRIMARY KEY,
                    local_path TEXT,
                    file_size INTEGER,
                    saved_at INTEGER
                )
            """.trimIndent())
        }
    }

    // --- Device State ---

    fun getDeviceState(key: String): String? {
        // key_name is the primary key, so at most one row can match. A missing key leaves value as
        // null.
        val cursor = readableDatabase.query(
            "device_state", arrayOf("val_value"),
            "key_name = ?", arrayOf(key), null, null, null
        )
        var value: String? = null
        if (cursor.moveToFirst()) {
            value = cursor.getString(0)
        }
        cursor.close()
        return value
    }

    fun setDeviceState(key: String, value: String) {
        val cv = ContentValues().apply {
            put("key_name", key)
            put("val_value", value)
            put("updated_at", System.currentTimeMillis())
        }
        // replace works as INSERT OR REPLACE on the key_name primary key. Saving "mode" twice
        // leaves one row holding the second value and the newer timestamp.
        writableDatabase.replace("device_state", null, cv)
    }

    fun clearAllData() {
        // Empties all four tables but keeps their schema, so the accessors below go on working
        // afterwards.
        writableDatabase.delete("device_state", null, null)
        writableDatabase.delete("playlist_cache", null, null)
        writableDatabase.delete("schedule_cache", null, null)
        writableDatabase.delete("media_prefetch", null, null)
    }

    // --- Playlist Cache ---

    fun savePlaylistCache(json: String) {
        // Deleting before the insert means the table holds one row after each save. id is left
        // out, so SQLite assigns it.
        writableDatabase.delete("playlist_cache", null, null)
        val cv = ContentValues().apply {
            put("json_blob", json)
            put("saved_at", System.currentTimeMillis())
        }
        writableDatabase.insert("playlist_cache", null, cv)
    }

    fun loadPlaylistCache(): String? {
        // The newest-first order with limit "1" returns a single blob even if more than one row
        // exists. The result is null before any save and after a clear.
        val cursor = readableDatabase.query(
            "playlist_cache", arrayOf("json_blob"),
            null, null, null, null, "saved_at DESC", "1"
        )
        var value: String? = null
        if (cursor.moveToFirst()) {
            value = cursor.getString(0)
        }
        cursor.close()
        return value
    }

    /**
     * Returns the epoch milliseconds of the last save, or 0 when nothing is cached. A value 60_000
     * below the current time means the cache is a minute old.
     */
    fun getPlaylistCacheSavedAt(): Long {
        val cursor = readableDatabase.query(
            "playlist_cache", arrayOf("saved_at"),
            null, null, null, null, "saved_at DESC", "1"
        )
        var ts = 0L
        if (cursor.moveToFirst()) {
            ts = cursor.getLong(0)
        }
        cursor.close()
        return ts
    }

    // --- Schedule Cache ---

    fun saveScheduleCache(json: String) {
        // Same delete-then-insert pattern as the playlist cache, so a later save replaces the
        // earlier blob.
        writableDatabase.delete("schedule_cache", null, null)
        val cv = ContentValues().apply {
            put("json_blob", json)
            put("saved_at", System.currentTimeMillis())
        }
        writableDatabase.insert("schedule_cache", null, cv)
    }

    fun loadScheduleCache(): String? {
        val cursor = readableDatabase.query(
            "schedule_cache", arrayOf("json_blob"),
            null, null, null, null, "saved_at DESC", "1"
        )
        var value: String? = null
        if (cursor.moveToFirst()) {
            value = cursor.getString(0)
        }
        cursor.close()
        return value
    }

    fun getScheduleCacheSavedAt(): Long {
        val cursor = readableDatabase.query(
            "schedule_cache", arrayOf("saved_at"),
            null, null, null, null, "saved_at DESC", "1"
        )
        // 0 means no schedule has been cached, the same sentinel the playlist timestamp uses.
        var ts = 0L
        if (cursor.moveToFirst()) {
            ts = cursor.getLong(0)
        }
        cursor.close()
        return ts
    }

    // --- Media Prefetch ---

    fun markPrefetched(remoteUrl: String, localPath: String, fileSize: Long) {
        val cv = ContentValues().apply {
            put("remote_url", remoteUrl)
            put("local_path", localPath)
            put("file_size", fileSize)
            put("saved_at", System.currentTimeMillis())
        }
        // remote_url is the primary key, so marking the same URL again overwrites its path, size
        // and saved_at rather than adding a row.
        writableDatabase.replace("media_prefetch", null, cv)
    }

    fun getLocalPath(remoteUrl: String): String? {
        // Matching is exact on the whole URL string, so two URLs that differ only in their query
        // strings are separate entries.
        val cursor = readableDatabase.query(
            "media_prefetch", arrayOf("local_path"),
            "remote_url = ?", arrayOf(remoteUrl), null, null, null
        )
        var path: String? = null
        if (cursor.moveToFirst()) {
            path = cursor.getString(0)
        }
        cursor.close()
        return path
    }

    /**
     * Checks only that a row exists. It does not look at whether the file at that path is still on
     * disk.
     */
    fun isPrefetched(remoteUrl: String): Boolean = getLocalPath(remoteUrl) != null

    /**
     * One media_prefetch row, with its columns read in the order of the query below.
     */
    data class PrefetchEntry(
        val remoteUrl: String,
        val localPath: String,
        val fileSize: Long,
        val savedAt: Long
    )

    fun getAllPrefetched(): List<PrefetchEntry> {
        val cursor = readableDatabase.query(
            "media_prefetch",
            arrayOf("remote_url", "local_path", "file_size", "saved_at"),
            null, null, null, null, "saved_at DESC"
        )
        val result = mutableListOf<PrefetchEntry>()
        /**
         * A new cursor sits before the first row, so moveToNext visits every row, newest first. An
         * empty table yields an empty list.
         */
        while (cursor.moveToNext()) {
            result.add(
                PrefetchEntry(
                    remoteUrl = cursor.getString(0),
                    localPath = cursor.getString(1),
                    fileSize = cursor.getLong(2),
                    savedAt = cursor.getLong(3)
                )
            )
        }
        cursor.close()
        return result
    }

    fun removePrefetched(remoteUrl: String) {
        // Removes only the row for this URL. A URL that is not stored deletes nothing.
        writableDatabase.delete("media_prefetch", "remote_url = ?", arrayOf(remoteUrl))
    }

    fun clearPrefetched() {
        writableDatabase.delete("media_prefetch", null, null)
    }

    fun getPrefetchedCount(): Int {
        // COUNT(*) returns exactly one row, so an empty table yields 0.
        val cursor = readableDatabase.rawQuery("SELECT COUNT(*) FROM media_prefetch", null)
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }

    fun getPrefetchedTotalBytes(): Long {
        // SQLite's SUM returns NULL rather than 0 over no rows. The single result row still
        // exists, so getLong reads that NULL. Rows of 1_000 and 2_500 bytes give 3_500.
        val cursor = readableDatabase.rawQuery("SELECT SUM(file_size) FROM media_prefetch", null)
        var total = 0L
        if (cursor.moveToFirst()) {
            total = cursor.getLong(0)
        }
        cursor.close()
        return total
    }
}
