// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: hands on to Android's SQLite (no page encryption); a wrong password fails as SQLCipher's does.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.security.MessageDigest;

public class SQLiteDatabase {
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    // SQLCipher loads its native libraries here; Android's SQLite needs none.
    public static void loadLibs(Context context) {
    }

    /**
     * Opens (or creates) the database file under the password. The first open records a digest of
     * the password; a later open with another password throws, like SQLCipher's "file is not a
     * database".
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password, Object factory) {
        // The factory argument is ignored and the file opens with no key, while SQLCipher uses the
        // password to encrypt pages.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        String digest = digest(password);
        // The stub adds this sqlcipher_key table to the caller's own database, so it shows in
        // sqlite_master, which real SQLCipher never does.
        db.execSQL("CREATE TABLE IF NOT EXISTS sqlcipher_key (digest TEXT NOT NULL)");
        try (Cursor c = db.rawQuery("SELECT digest FROM sqlcipher_key", null)) {
            if (!c.moveToFirst()) {
                db.execSQL("INSERT INTO sqlcipher_key (digest) VALUES (?)", new Object[]{digest});
            } else if (!c.getString(0).equals(digest)) {
                db.close();
                throw new SQLiteException("file is not a database");
            }
        }
        return new SQLiteDatabase(db);
    }

    private static String digest(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
