/*
 * Builds a version-1 database file by hand at the path AppDatabase opens, then opens it through
 * AppDatabase to check the upgrade. The stored kiosk_pin row must survive, the version must read
 * 3, the table set must match the current schema, and the new tables must accept writes.
 */
package com.example.ugolive_wall

import android.database.sqlite.SQLiteDatabase
import com.example.ugolive_wall.data.db.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 12: an older database is upgraded to version 3, keeping device_state. */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    @Test
    fun versionOneDatabaseUpgradesKeepingDeviceState() {
        val app = RuntimeEnvironment.getApplication()
        val path = app.getDatabasePath(AppDatabase.DATABASE_NAME).apply { parentFile!!.mkdirs() }
        // use closes the raw database before AppDatabase opens the same file.
        SQLiteDatabase.openOrCreateDatabase(path, null).use { old ->
            old.execSQL("CREATE TABLE device_state (key_name TEXT PRIMARY KEY, val_value TEXT, updated_at INTEGER)")
            old.execSQL("CREATE TABLE playlist_items (id INTEGER PRIMARY KEY, url TEXT)")
            old.execSQL("CREATE TABLE playlist_cache (id INTEGER PRIMARY KEY, items TEXT)")
            old.execSQL("INSERT INTO device_state VALUES ('kiosk_pin', '1357', 1)")
            old.version = 1
        }

        val db = AppDatabase(app)
        assertEquals("1357", db.getDeviceState("kiosk_pin"))
        assertEquals(3, db.readableDatabase.version)
        // The NOT LIKE pattern drops android_metadata, and sqlite_sequence is subtracted below, so
        // only the app's own tables are compared.
        val tables = db.readableDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE ?", arrayOf("%metadata")).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
        }
        // playlist_items from version 1 is expected to be gone, while schedule_cache and
        // media_prefetch are expected to be new.
        assertEquals(setOf("device_state", "playlist_cache", "schedule_cache", "media_prefetch"), tables - "sqlite_sequence")
        // Writing after the upgrade shows that the tables have working columns, not just names.
        db.savePlaylistCache("{}")
        db.markPrefetched("http://media.test/a.mp4", "/tmp/a.mp4", 1)
        assertEquals("{}", db.loadPlaylistCache())
        assertEquals(1, db.getPrefetchedCount())
        db.close()
    }
}
