/*
 * Keeps this device's cards as rows of one encrypted SQLite table and returns them as Vcard
 * objects. Every method reaches the database through db(). db() opens the database lazily with a
 * password built from SecureKeyProvider's key and creates the table when it is missing, so
 * closeDatabase may be called at any time and the next call reopens it. All reads go through
 * query, which sorts rows by idx and then rowid; the filtering helpers loop over its full list in
 * memory. Transfers take two steps: markTransferred collects uuids, then commitTransfer deletes
 * those rows and empties the set.
 */
package com.evrivo.developmentkit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The card store: this device's cards in an SQLCipher database whose password is the key that
 * protects card data (SecureKeyProvider). Card data stays in its encrypted form in the rows.
 */
final class ActiveCard {
    // Column names.
    static final String confNameAscii = "conf_name_ascii";
    /**
     * type, status, remotesPosition, transferable and visitorInfo name real columns: they appear
     * in the CREATE and SELECT statements and as ContentValues keys in addCard. Renaming one
     * changes all three. A database that already exists keeps its old columns, because CREATE
     * TABLE IF NOT EXISTS then does nothing.
     */
    static final String visitorInfo = "visitor_info";
    static final String status = "status";
    static final String type = "type";
    static final String nameAscii = "name_ascii";
    static final String defaultName = "default_name";
    static final String defaultConfName = "default_conf_name";
    static final String expectedChecksum = "expected_checksum";
    static final String remotesPosition = "remotes_position";
    static final String transferable = "transferable";
    static final String defaultSiteCode = "default_site_code";

    private static final String TABLE = "vcards";
    private static final String DB_NAME = "vcards.db";

    /**
     * The single store; getInstance replaces it when a different application context arrives.
     */
    private static ActiveCard instance;

    private final Context context;
    private SQLiteDatabase db;
    /**
     * setActive writes this and isEnabled reads it without taking the lock, so volatile makes the
     * latest value visible across threads.
     */
    private volatile boolean active;
    /**
     * 16 random hex characters, fixed for the life of this object; a new store built for another
     * application context gets a new id.
     */
    private final String sessionId = ByteUtils.randomString(16);
    /**
     * Uuids collected by markTransferred, guarded by this object's lock; the rows are deleted only
     * in commitTransfer.
     */
    private final Set<String> transferred = new HashSet<>();

    private ActiveCard(Context context) {
        this.context = context;
    }

    // One store per application.
    static synchronized ActiveCard getInstance(Context context) {
        // Identity comparison against the application context means calls from any component of
        // the same app reuse one store.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ActiveCard(context.getApplicationContext());
        }
        return instance;
    }

    // Opens the database on first use and again after closeDatabase.
    private synchronized SQLiteDatabase db() {
        // db is null before first use and after closeDatabase; isOpen also catches a handle closed
        // through closeDatabase(db) from outside.
        if (db == null || !db.isOpen()) {
            // SQLCipher's native libraries must be loaded before any database call.
            SQLiteDatabase.loadLibs(context);
            SecureKeyProvider provider = new SecureKeyProvider(context);
            // The key becomes a lowercase hex string, two characters per key byte. clearKeyBuffer
            // runs right after, so the provider does not keep the key buffer once the password
            // string exists.
            String password = ByteUtils.bytesToHex(provider.getKey(false), false);
            provider.clearKeyBuffer();
            File file = context.getDatabasePath(DB_NAME);
            // On a fresh install the databases directory may not exist yet; mkdirs creates it, and
            // simply returns false when it is already there.
            file.getParentFile().mkdirs();
            // The first run creates the file with this password; a later start can read the file
            // only if the key yields the same password.
            db = SQLiteDatabase.openOrCreateDatabase(file, password, null);
            // id is the primary key, so addCard with CONFLICT_REPLACE overwrites any card that has
            // the same id.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id TEXT PRIMARY KEY, idx INTEGER,"
                    + " name TEXT, conf_name TEXT, site_code TEXT, options TEXT, data TEXT,"
                    + " primary_data TEXT, secondary_data TEXT, data_kind INTEGER, uuid TEXT,"
                    + " server TEXT, " + type + " INTEGER, " + status + " INTEGER, "
                    + remotesPosition + " INTEGER, " + transferable + " INTEGER, "
                    + visitorInfo + " TEXT, state INTEGER)");
        }
        return db;
    }

    /**
     * Stores the card (replacing one with the same id). Data fields are stored as the card holds
     * them, encrypted. Returns false when the row could not be written.
     */
    boolean addCard(Vcard card) {
        ContentValues values = new ContentValues();
        values.put("id", card.getId());
        values.put("idx", card.getIndex());
        values.put("name", card.getName());
        values.put("conf_name", card.getConfName());
        values.put("site_code", card.getSiteCode());
        values.put("options", card.getOptions());
        values.put("data", card.selectData(false));
        values.put("primary_data", card.selectPrimaryData(false));
        values.put("secondary_data", card.selectSecondaryData(false));
        values.put("data_kind", card.dataKind);
        values.put("uuid", card.getUUID());
        values.put("server", card.getOriginatingServer());
        values.put(type, card.getType());
        values.put(status, card.getStatus());
        values.put(remotesPosition, card.getRemotesPosition());
        values.put(transferable, card.getIsTransferable());
        values.put(visitorInfo, card.getVisitorInfo());
        values.put("state", card.getState());
        // insertWithOnConflict returns the new rowid, or -1 on failure. REPLACE deletes the old
        // row first, so a re-added card gets a new rowid and sorts after other cards with the same
        // idx.
        return db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    void removeCard(String id) {
        // An unknown id deletes nothing and raises nothing.
        db().delete(TABLE, "id = ?", new String[]{id});
    }

    private List<Vcard> query(String where, String[] args) {
        List<Vcard> cards = new ArrayList<>();
        // where is pasted into the SQL text, so values must go through args as ? placeholders. The
        // SELECT column order matches the cursor indexes 0 to 17 below; adding a column means
        // changing both. Sorting by idx and then rowid keeps the order stable, and getCard and
        // findCard take the first row of it.
        String sql = "SELECT id, idx, name, conf_name, site_code, options, data, primary_data,"
                + " secondary_data, data_kind, uuid, server, " + type + ", " + status + ", "
                + remotesPosition + ", " + transferable + ", " + visitorInfo + ", state FROM " + TABLE
                + (where == null ? "" : " WHERE " + where) + " ORDER BY idx, rowid";
        // try-with-resources closes the cursor even when a setter throws.
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Vcard card = new Vcard();
                card.setId(c.getString(0));
                card.setIndex(c.getInt(1));
                card.setName(c.getString(2));
                card.setConfName(c.getString(3));
                card.setSiteCode(c.getString(4));
                card.setOptions(c.getString(5));
                // The four stored-data columns are handed over together, in the encrypted form
                // addCard wrote.
                card.setStoredData(c.getString(6), c.getString(7), c.getString(8), c.getInt(9));
                card.setUuid(c.getString(10));
                card.setOriginatingServer(c.getString(11));
                card.setType(c.getInt(12));
                card.setStatus(c.getInt(13));
                card.setRemotesPosition(c.getInt(14));
                card.setIsTransferable(c.getInt(15));
                card.setVisitorInfo(c.getString(16));
                card.setState(c.getInt(17));
                cards.add(card);
            }
        }
        return cards;
    }

    List<Vcard> getCards() {
        return query(null, null);
    }

    List<Vcard> getCardsForSite(String hexSite) {
        // NOCASE makes "1A2B" match "1a2b"; BleDevice reports its site code in lowercase hex.
        return query("site_code = ? COLLATE NOCASE", new String[]{hexSite});
    }

    /**
     * The cards for the reader's site. Without all, visitor cards are left out.
     */
    List<Vcard> fetchCards(BleDevice device, boolean all) {
        // Loads every card and filters in memory. matchesCard compares site codes
        // case-insensitively and is false for a card with no site code.
        List<Vcard> cards = new ArrayList<>();
        for (Vcard card : getCards()) {
            if (device.matchesCard(card) && (all || !card.isVisitor())) {
                cards.add(card);
            }
        }
        return cards;
    }

    // The card with this conf name, or null.
    Vcard findCard(String confName) {
        // conf_name is not unique: when several rows share it, the first by idx and then rowid is
        // returned, while setCardState updates all of them.
        List<Vcard> cards = query("conf_name = ?", new String[]{confName});
        return cards.isEmpty() ? null : cards.get(0);
    }

    // Visitor cards; without all only those still in state 0.
    List<Vcard> getVisitorCards(boolean all) {
        List<Vcard> cards = new ArrayList<>();
        for (Vcard card : getCards()) {
            // Without all, only cards whose state is still 0 pass; setCardState is what changes
            // it.
            if (card.isVisitor() && (all || card.getState() == 0)) {
                cards.add(card);
            }
        }
        return cards;
    }

    void setCardState(String confName, int state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        db().update(TABLE, values, "conf_name = ?", new String[]{confName});
    }

    // The versions (status) of the online cards, in ascending order.
    List<String> getVersions() {
        // The TreeSet drops duplicates and sorts numerically before the values become strings.
        // Statuses 10, 9, 10 give ["9", "10"] rather than a text order.
        Set<Integer> versions = new TreeSet<>();
        for (Vcard card : getCards()) {
            if (card.getType() == Vcard.TYPE_ONLINE) versions.add(card.getStatus());
        }
        List<String> result = new ArrayList<>();
        for (Integer v : versions) result.add(String.valueOf(v));
        return result;
    }

    // [id, version] of each online card; with all, of every card.
    List<List<String>> getUpdatePairs(boolean all) {
        // Each pair is a two-element list holding the id and the status as a decimal string, in
        // getCards order.
        List<List<String>> pairs = new ArrayList<>();
        for (Vcard card : getCards()) {
            if (all || card.getType() == Vcard.TYPE_ONLINE) {
                List<String> pair = new ArrayList<>();
                pair.add(card.getId());
                pair.add(String.valueOf(card.getStatus()));
                pairs.add(pair);
            }
        }
        return pairs;
    }

    // The id of this store's transfer session.
    String getSessionId() {
        return sessionId;
    }

    // The card offered for transfer: the first card, or null.
    Vcard getCard() {
        List<Vcard> cards = getCards();
        return cards.isEmpty() ? null : cards.get(0);
    }

    boolean isEnabled() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    /**
     * A uuid marked twice is kept once.
     */
    synchronized void markTransferred(String uuid) {
        transferred.add(uuid);
    }

    // The cards marked as transferred now live on the other device: they leave this store.
    synchronized void commitTransfer() {
        // Each uuid deletes every row carrying it; an unknown uuid deletes nothing. If a delete
        // throws, clear is never reached and the marked uuids stay for the next commit.
        for (String uuid : transferred) {
            db().delete(TABLE, "uuid = ?", new String[]{uuid});
        }
        transferred.clear();
    }

    // Closes the given database, or this store's when null; the next use opens it again.
    synchronized void closeDatabase(SQLiteDatabase database) {
        SQLiteDatabase target = database != null ? database : db;
        if (target != null && target.isOpen()) {
            target.close();
        }
        // Only when the closed handle is this store's own is db cleared so that db() reopens it;
        // closing another database leaves this store's handle in place.
        if (target == db) {
            db = null;
        }
    }
}
