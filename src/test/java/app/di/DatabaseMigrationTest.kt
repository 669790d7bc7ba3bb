/*
 * Checks that the stored migrations turn a version-2 database into the schema Room expects. The
 * test builds a current database and copies the CREATE statements of two of its tables into a raw
 * SQLite file. It adds one message row and stamps that file as version 2. It then reopens the file
 * through Room with the migrations fetched by reflection and checks the message count and one
 * index.
 */
package app.di

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.room.migration.Migration
import com.zoho.livechat.android.modules.common.data.local.MobilistenDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseMigrationTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reaches the migrations by reflection. The nested Kotlin object keeps its singleton in the
     * static INSTANCE field, and each migration is read through a getter such as getMigration1To2.
     * A renamed getter fails the test with NoSuchMethodException rather than at compile time.
     */
    private fun migration(getter: String): Migration {
        val holder = Class.forName("app.di.AppModule\$DatabaseMigrations")
        val instance = holder.getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null)
        return holder.getDeclaredMethod(getter).apply { isAccessible = true }.invoke(instance) as Migration
    }

    @Test
    fun version2MigratesToTheSchemaOfVersion3() {
        // version 2: the tables Room makes for messages and conversations, with one message
        val current = Room.databaseBuilder(app, MobilistenDatabase::class.java, "current.db").allowMainThreadQueries().build()
        // Takes the CREATE statements straight from sqlite_master, so the version-2 file starts
        // with the current definitions of both tables. The sequence ends when moveToNext returns
        // false.
        val tables = current.openHelper.readableDatabase.query("SELECT sql FROM sqlite_master WHERE name IN ('messages', 'conversations')")
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        current.close()
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("old.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            tables.forEach(db::execSQL)
            // Gives the migration one existing row, so the count check below shows what it does to
            // stored messages.
            db.execSQL("INSERT INTO messages (chat_id, message_type, status, message_id, is_bot, is_typing, client_time, server_time) VALUES ('c', 'text', 2, 'm', 0, 0, 1, 1)")
            // Sets user_version to 2, so Room treats the file as version 2 and runs migrations
            // from there when it opens it.
            db.version = 2
        }
        val migrated = Room.databaseBuilder(app, MobilistenDatabase::class.java, "old.db")
            .addMigrations(migration("getMigration1To2"), migration("getMigration2To3")).allowMainThreadQueries().build()
        // Asking for the database is the step that makes Room open the file, apply the migrations
        // and validate the result. A schema mismatch throws here.
        val db = migrated.openHelper.writableDatabase
        // The single message inserted before migrating is expected to be gone afterwards.
        assertEquals(0L, db.query("SELECT COUNT(*) FROM messages").use { it.moveToFirst(); it.getLong(0) })
        // Room checked the migrated tables against its entities when it opened the file
        assertEquals(1L, db.query("SELECT COUNT(*) FROM sqlite_master WHERE name = 'index_articles_category_id_id'").use { it.moveToFirst(); it.getLong(0) })
        migrated.close()
    }
}
