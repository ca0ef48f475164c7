/*
 * Keeps the assistant's remembered facts, diary entries and chat log in one on-device SQLite
 * database, reached through a single shared instance. Each add method trims its text, drops it if
 * blank and stamps it with the current time in milliseconds. The list readers pull the newest N
 * rows by id and then reverse them, so callers get them oldest first. searchChat matches all three
 * tables by word and returns labelled lines: facts first, then diary entries with an age in days,
 * then chat rows with an age in hours.
 */
package com.dravinix.ayra

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// Ayra's local memory: remembered facts, diary and chat log, in device SQLite.
class Memory private constructor(c: Context) :
    SQLiteOpenHelper(c.applicationContext, DB, null, 2) {
    companion object {
        private const val DB = "ayra_memory.db"
        @Volatile private var inst: Memory? = null
        fun get(context: Context): Memory = inst ?: synchronized(this) {
            inst ?: Memory(context).also { inst = it }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE facts (id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT NOT NULL, ts INTEGER NOT NULL, synced INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE chat (id INTEGER PRIMARY KEY AUTOINCREMENT, role TEXT NOT NULL, text TEXT NOT NULL, ts INTEGER NOT NULL, synced INTEGER NOT NULL DEFAULT 0)")
        // Fresh installs build the version-1 tables, then run the same upgrade step as old
        // installs, so the diary table is created in only one place.
        onUpgrade(db, 1, 2)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("CREATE TABLE IF NOT EXISTS diary (id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT NOT NULL, ts INTEGER NOT NULL, synced INTEGER NOT NULL DEFAULT 0)")
        }
    }

    // Timestamp of the most recent conversation message.
    fun lastChatTs(): Long {
        // MAX over an empty table still returns one row, holding NULL.
        readableDatabase.rawQuery("SELECT MAX(ts) FROM chat", null).use { c ->
            return if (c.moveToFirst()) c.getLong(0) else 0L
        }
    }

    // ── Diary ──
    fun addDiary(text: String) {
        val t = text.trim(); if (t.isEmpty()) return
        writableDatabase.insert("diary", null, ContentValues().apply {
            put("text", t); put("ts", System.currentTimeMillis())
        })
    }

    fun diary(limit: Int = 12): List<Pair<Long, String>> {
        val out = mutableListOf<Pair<Long, String>>()
        // The query takes the newest rows first, then the list is reversed; with 15 entries and
        // limit 12 it reads ids 15..4 and returns 4..15.
        readableDatabase.rawQuery("SELECT ts, text FROM diary ORDER BY id DESC LIMIT $limit", null).use { c ->
            while (c.moveToNext()) out.add(c.getLong(0) to c.getString(1))
        }
        return out.reversed()
    }

    fun addFact(text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        val db = writableDatabase
        // Duplicates are checked by exact equality after trimming; returning inside use leaves
        // addFact without inserting.
        db.rawQuery("SELECT id FROM facts WHERE text = ?", arrayOf(t)).use { if (it.moveToFirst()) return }
        db.insert("facts", null, ContentValues().apply {
            put("text", t); put("ts", System.currentTimeMillis())
        })
    }

    // Erase remembered facts containing this text.
    // Returns how many rows were removed.
    fun forget(contains: String): Int {
        val t = contains.trim()
        if (t.isEmpty()) return 0
        // A substring match, so forget("tea") also removes a fact like "steady"; % and _ in the
        // input act as LIKE wildcards.
        return writableDatabase.delete("facts", "text LIKE ?", arrayOf("%$t%"))
    }

    fun factRows(): List<Pair<Long, String>> {
        val out = mutableListOf<Pair<Long, String>>()
        // Newest first and not reversed, unlike facts(); the ids are meant for deleteFact.
        readableDatabase.rawQuery("SELECT id, text FROM facts ORDER BY id DESC", null).use { c ->
            while (c.moveToNext()) out.add(c.getLong(0) to c.getString(1))
        }
        return out
    }

    fun deleteFact(id: Long) {
        writableDatabase.delete("facts", "id = ?", arrayOf(id.toString()))
    }

    fun clearChat() { writableDatabase.delete("chat", null, null) }

    fun facts(limit: Int = 60): List<String> {
        val out = mutableListOf<String>()
        readableDatabase.rawQuery(
            "SELECT text FROM facts ORDER BY id DESC LIMIT $limit", null
        ).use { c -> while (c.moveToNext()) out.add(c.getString(0)) }
        return out.reversed()
    }

    fun addChat(role: String, text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        writableDatabase.insert("chat", null, ContentValues().apply {
            put("role", role); put("text", t); put("ts", System.currentTimeMillis())
        })
    }

    fun recentChat(limit: Int = 16): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        readableDatabase.rawQuery(
            "SELECT role, text FROM chat ORDER BY id DESC LIMIT $limit", null
        ).use { c -> while (c.moveToNext()) out.add(c.getString(0) to c.getString(1)) }
        return out.reversed()
    }

    // Search the whole memory (facts, diary, chat log) for anything relating to
    // a topic, using a LIKE scan per search word (words of 3+ letters, up to 6;
    // the whole query if none qualify).
    fun searchChat(query: String, limit: Int = 20): List<String> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()

        // For "what is my cat called", the words "what", "cat" and "called" survive the 3-letter
        // filter; "hi ok" has none, so the whole trimmed query becomes the single term.
        val terms = q.split(Regex("\\s+")).filter { it.length >= 3 }
            .take(6).ifEmpty { listOf(q) }
        val out = mutableListOf<String>()

        // Facts first, then diary entries, then the matching chat log. Matching
        // per word lets a question hit a fact that doesn't contain the whole
        // question as a substring.
        val wherePerTerm = terms.joinToString(" OR ") { "text LIKE ?" }
        // The facts and diary queries both use these arguments, one for each placeholder in
        // wherePerTerm.
        val termArgs = terms.map { "%$it%" }.toTypedArray()

        readableDatabase.rawQuery(
            "SELECT text FROM facts WHERE $wherePerTerm ORDER BY id DESC LIMIT 8",
            termArgs
        ).use { c -> while (c.moveToNext()) out.add("yaad: ${c.getString(0)}") }

        readableDatabase.rawQuery(
            "SELECT text, ts FROM diary WHERE $wherePerTerm " +
                "ORDER BY id DESC LIMIT 6", termArgs
        ).use { c ->
            while (c.moveToNext()) {
                // Integer division truncates, so an entry 36 hours old shows as 1 day.
                val d = (System.currentTimeMillis() - c.getLong(1)) / 86_400_000L
                out.add("diary ($d din pehle): ${c.getString(0)}")
            }
        }

        // Chat rows containing the whole query come first.
        val whereChat = "text LIKE ? OR ($wherePerTerm)"
        // The arguments follow the placeholder order: the whole query for the first WHERE test,
        // then each term, then the whole query again for the ORDER BY test. Two terms give four
        // arguments.
        val chatArgs = arrayOf("%$q%") + termArgs + arrayOf("%$q%")
        // Sorting on (text LIKE ?) DESC puts rows containing the whole query ahead of rows that
        // match only single words; newest comes first within each group.
        readableDatabase.rawQuery(
            "SELECT role, text, ts FROM chat WHERE $whereChat " +
                "ORDER BY (text LIKE ?) DESC, id DESC LIMIT $limit",
            chatArgs
        ).use { c ->
            while (c.moveToNext()) {
                val ago = (System.currentTimeMillis() - c.getLong(2)) / 3_600_000L
                out.add("${c.getString(0)} (${ago}h pehle): ${c.getString(1)}")
            }
        }
        // At most 8 facts, 6 diary lines and limit chat lines.
        return out
    }
}
