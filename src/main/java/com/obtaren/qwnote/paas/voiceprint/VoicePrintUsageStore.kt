/*
 * Keeps a SQLite table of (owner, uuid) pairs, where an owner is either a key, a "LABEL:" name
 * from a legacy snapshot or a "PENDING:"-prefixed identity. Every public method runs through
 * withDatabase, which opens the file on first use, creates the table and turns SQLite errors into
 * IOException. Rows recorded under a pending owner are moved to a real key by attachPending. They
 * can then be counted for a set of keys, deleted selectively or all at once, or seeded from a JSON
 * snapshot. One cached connection is shared by all calls until close clears it, and the next call
 * reopens it.
 */
package com.obtaren.qwnote.paas.voiceprint

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import java.io.File
import java.io.IOException
import org.json.JSONObject

class VoicePrintUsageStore(private val file: File) {
    /**
     * Cached connection, null before first use and after close.
     */
    private var database: SQLiteDatabase? = null

    @Throws(IOException::class)
    private fun <T> withDatabase(block: (SQLiteDatabase) -> T): T {
        try {
            // A local copy lets the new handle be checked before it is published to the field.
            var database = database
            if (database == null) {
                // Missing parent directories are created first so that opening the file does not
                // fail on a missing directory.
                file.parentFile?.let { directory ->
                    if (!directory.isDirectory && !directory.mkdirs()) {
                        throw IOException("Cannot create voiceprint usage directory")
                    }
                }
                database = SQLiteDatabase.openOrCreateDatabase(file, null)
                try {
                    database.execSQL(
                        "CREATE TABLE IF NOT EXISTS usage(" +
                            "owner TEXT NOT NULL, uuid TEXT NOT NULL, PRIMARY KEY(owner, uuid)" +
                            ")"
                    )
                    // The handle is cached only after the table exists, so a failed CREATE leaves
                    // the field null and the next call tries again.
                    this.database = database
                } catch (error: Throwable) {
                    // Closes a handle that was opened but never cached, so it is not left open.
                    if (this.database !== database) {
                        database.close()
                    }
                    throw error
                }
            }
            return block(database)
        } catch (error: SQLiteException) {
            throw IOException("Voiceprint usage storage failed", error)
        }
    }

    /**
     * After close, the next call reopens the database through withDatabase.
     */
    fun close() {
        database?.close()
        database = null
    }

    @Throws(IOException::class)
    fun record(owner: String, uuid: String) {
        // The (owner, uuid) primary key makes a repeated record call a no-op.
        withDatabase { database ->
            database.execSQL(
                "INSERT OR IGNORE INTO usage(owner, uuid) VALUES (?, ?)",
                arrayOf(owner, uuid)
            )
        }
    }

    @Throws(IOException::class)
    fun attachPending(identity: String, key: String) {
        withDatabase { database ->
            database.beginTransaction()
            try {
                // Copies the pending owner's uuids to key, skipping pairs key already has, and
                // then removes the pending rows in the same transaction. For example, if PENDING:a
                // has u1 and u2 and k has u2, then k ends with u1 and u2 and PENDING:a has no
                // rows.
                database.execSQL(
                    "INSERT OR IGNORE INTO usage(owner, uuid) SELECT ?, uuid FROM usage WHERE owner = ?",
                    arrayOf(key, pendingOwner(identity))
                )
                database.delete("usage", "owner = ?", arrayOf(pendingOwner(identity)))
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
    }

    @Throws(IOException::class)
    fun count(keys: List<String>): Long {
        return withDatabase { database ->
            database.execSQL(
                "CREATE TEMP TABLE IF NOT EXISTS selected_usage_owners(owner TEXT PRIMARY KEY)"
            )
            // The temp table lasts as long as the connection, so it is emptied before refilling to
            // keep keys from earlier calls out of this count.
            database.execSQL("DELETE FROM selected_usage_owners")
            keys.forEach { owner ->
                database.execSQL(
                    "INSERT OR IGNORE INTO selected_usage_owners VALUES (?)",
                    arrayOf(owner)
                )
            }
            // DISTINCT counts a uuid shared by several selected owners only once: k1{u1,u2} and
            // k2{u2} give 2. An empty key list gives 0.
            database.rawQuery(
                "SELECT COUNT(DISTINCT uuid) FROM usage " +
                    "INNER JOIN selected_usage_owners USING(owner)",
                null
            ).use { cursor ->
                cursor.moveToFirst()
                cursor.getLong(0)
            }
        }
    }

    @Throws(IOException::class)
    fun delete(keys: List<String>, identities: List<String>, all: Boolean) {
        withDatabase { database ->
            database.beginTransaction()
            try {
                // all removes every row, pending owners included; otherwise only the listed keys
                // and the pending owners of the given identities are removed.
                if (all) {
                    database.delete("usage", null, null)
                } else {
                    (keys + identities.map(::pendingOwner)).forEach { owner ->
                        database.delete("usage", "owner = ?", arrayOf(owner))
                    }
                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
    }

    @Throws(IOException::class)
    fun importLegacy(snapshot: JSONObject) {
        withDatabase { database ->
            database.beginTransaction()
            try {
                // One compiled statement is rebound for every insert inside a single transaction,
                // and a missing "references" object throws and rolls everything back.
                database.compileStatement(
                    "INSERT OR IGNORE INTO usage(owner, uuid) VALUES (?, ?)"
                ).use { statement ->
                    val references = snapshot.getJSONObject("references")
                    references.keys().forEach { labelKey ->
                        if (labelKey.startsWith("LABEL:")) {
                            val uuids = references.getJSONObject(labelKey)
                                .optJSONArray("refMinutesUuids")
                                ?: return@forEach
                            for (index in 0 until uuids.length()) {
                                val uuid = uuids.getString(index)
                                // Blank uuids are dropped, and INSERT OR IGNORE merges duplicates.
                                if (uuid.isNotBlank()) {
                                    statement.bindString(1, labelKey)
                                    statement.bindString(2, uuid)
                                    statement.executeInsert()
                                }
                            }
                        }
                    }
                    // Pending entries are stored under pendingOwner(identity), the same owner that
                    // attachPending and delete look up.
                    snapshot.optJSONObject("pendingLabelMinutes")?.let { pending ->
                        pending.keys()?.forEach { identity ->
                            val owner = pendingOwner(identity)
                            pending.optJSONArray(identity)?.let { uuids ->
                                for (index in 0 until uuids.length()) {
                                    val uuid = uuids.getString(index)
                                    if (uuid.isNotBlank()) {
                                        statement.bindString(1, owner)
                                        statement.bindString(2, uuid)
                                        statement.executeInsert()
                                    }
                                }
                            }
                        }
                    }
                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
    }

    companion object {
        /**
         * Every method builds pending owners through this function, so rows written in one method
         * match lookups in another.
         */
        fun pendingOwner(identity: String): String {
            return "PENDING:$identity"
        }
    }
}
