/*
 * Stores notes in one local SQLite table named notes, shared by all subscriptions, with each row
 * tagged by a subscription id. Each public method that touches the database opens it through a new
 * NoteDbHelper and closes the helper before returning, so no connection is held between calls.
 * loadNotes fills the in-memory notes list for the current subscription, and saveNote and
 * deleteNote keep that list in step with the table; deleteNote needs loadNotes to have run first.
 * LinkResolver.useLocalAssets decides whether rows with or without an fxid are loaded.
 */
package tds.statref.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import tds.statref.util.StringUtils;

public final class NoteStore {

    private final Context context;
    private NoteDbHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Written into new rows, used to filter loadNotes, and stamped by NoteDbHelper on rows
     * migrated from version 1.
     */
    String subscriptionId = "";
    /**
     * Null until loadNotes runs; saveNote appends to it only when it has been loaded.
     */
    public ArrayList<NoteRecord> notes;

    public NoteStore(Context context, String subscriptionId) {
        this.context = context;
        this.subscriptionId = subscriptionId;
    }

    /**
     * A column missing from the cursor reads as "" instead of causing an invalid-index call.
     */
    private static String readColumn(Cursor cursor, String column) {
        String value = "";
        int idx = cursor.getColumnIndex(column);
        if (idx < cursor.getColumnCount() && idx >= 0) {
            value = cursor.getString(idx);
        }
        return value;
    }

    //region Open Database
    private NoteStore openDatabase() {
        // getWritableDatabase creates the table, or runs onUpgrade, the first time the database is
        // opened at a new version.
        this.dbHelper = new NoteDbHelper(this.context, this.subscriptionId);
        this.database = this.dbHelper.getWritableDatabase();
        return this;
    }
    //endregion

    //region Delete Notes
    public int deleteNotes(String subscriptionId) {
        // A null id deletes the notes of every subscription; the result is the number of rows
        // removed.
        int result;
        openDatabase();
        if(subscriptionId == null) {
            result = this.database.delete("notes", null, null);
        } else {
            result = this.database.delete("notes", "subscriptionid = ?", new String[]{subscriptionId});
        }
        this.dbHelper.close();
        return result;
    }
    //endregion

    //region Update Subscription ID
    public int updateSubscriptionId(String oldSubId, String newSubId) {
        // Moves every note from oldSubId to newSubId and returns the row count. An empty old or
        // new id, or two equal ids, return 0 without opening the database.
        int result;
        if (!StringUtils.isEmpty(oldSubId)) {
            if(StringUtils.isEmpty(newSubId)) {
                result = 0;
            } else {
                if(oldSubId.equals(newSubId)) {
                    result = 0;
                } else {
                    openDatabase();
                    ContentValues values = new ContentValues();
                    values.put("subscriptionid", newSubId);
                    result = this.database.update("notes", values, "subscriptionid = ?", new String[]{oldSubId});
                    this.dbHelper.close();
                }
            }
        } else {
            result = 0;
        }

        return result;
    }
    //endregion

    //region Load Notes
    public void loadNotes() {
        // The filter splits notes by whether fxid is empty. Local-asset mode sees only rows with
        // an fxid and server mode only rows without one, e.g. "subscriptionid = ? AND fxid = ''".
        String criteria = "subscriptionid = ? AND fxid" + (LinkResolver.useLocalAssets ? " <> ''" : " = ''");
        openDatabase();
        Cursor cursor = this.database.query("notes", new String[]{"_id", "title", "body", "noteid", "tocpath", "context", "fxid", "docid", "paraid", "datemod"}, criteria, new String[]{this.subscriptionId}, null, null, null);
        // With no rows the list is replaced by an empty one, so a reload never keeps notes from an
        // earlier load.
        if (cursor == null || cursor.getCount() <= 0) {
            this.notes = new ArrayList<>(0);
        } else {
            this.notes = new ArrayList<>(cursor.getCount());
            cursor.moveToFirst();
            do {
                final String noteId = readColumn(cursor, "noteid");
                final String title = readColumn(cursor, "title");
                final String body = readColumn(cursor, "body");

                int idx = cursor.getColumnIndex("_id");
                long id = -1;
                // _id is read as a long apart from the string columns; -1 marks a missing id, the
                // same value saveNote treats as not yet inserted.
                if (idx < cursor.getColumnCount() && idx >= 0) {
                    id = cursor.getLong(idx);
                }
                String tocPath = readColumn(cursor, "tocpath");
                String context = readColumn(cursor, "context");
                String fxId = readColumn(cursor, "fxid");
                String docId = readColumn(cursor, "docid");
                String paraId = readColumn(cursor, "paraid");
                String dateModified = readColumn(cursor, "datemod");
                NoteRecord note = new NoteRecord(noteId, title, body, tocPath, context, fxId, docId, paraId, dateModified);
                note.setRecordId(id);
                this.notes.add(note);
            } while (cursor.moveToNext());
        }
        cursor.close();
        this.dbHelper.close();
    }
    //endregion

    //region Save Note
    public void saveNote(NoteRecord note) {
        openDatabase();
        long id;

        // A record id of -1 means the note has no row yet. It is inserted with the current
        // subscription id and given the new row id, so the next save updates that row. If insert
        // fails it returns -1, and the next save inserts again.
        if (note.getRecordId() == -1) {
            ContentValues values = new ContentValues();
            values.put("title", note.title);
            values.put("body", note.body);
            values.put("noteid", note.noteId);
            values.put("tocpath", note.tocPath);
            values.put("context", note.context);
            values.put("fxid", note.fxId);
            values.put("docid", note.docId);
            values.put("paraid", note.paraId);
            values.put("datemod", note.dateModified);
            values.put("subscriptionid", this.subscriptionId);
            id = this.database.insert("notes", null, values);
            note.setRecordId(id);
            if (this.notes != null) {
                this.notes.add(note);
            }
        } else {
            id = note.getRecordId();
            ContentValues values = new ContentValues();
            values.put("title", note.title);
            values.put("body", note.body);
            values.put("noteid", note.noteId);
            values.put("tocpath", note.tocPath);
            values.put("context", note.context);
            values.put("fxid", note.fxId);
            values.put("docid", note.docId);
            values.put("paraid", note.paraId);
            values.put("datemod", note.dateModified);
            // Updates leave the row's subscription id unchanged; only the note's own fields are
            // rewritten.
            this.database.update("notes", values, "_id=" + id, null);
        }
        this.dbHelper.close();
    }
    //endregion

    //region Get Subscription IDs
    public List<String> getSubscriptionIds() {
        openDatabase();
        List<String> subscriptionIds = new ArrayList<>();
        // A distinct query ordered by subscription id returns each id once.
        Cursor subs = this.database.query(true, "notes", new String[]{"subscriptionid"}, null, null, null, null, "subscriptionid", null);
        if (subs != null && subs.getCount() > 0) {
            subs.moveToFirst();
            do {
                subscriptionIds.add(readColumn(subs, "subscriptionid"));
            } while (subs.moveToNext());
        }
        subs.close();
        this.dbHelper.close();
        return subscriptionIds;
    }
    //endregion

    //region Delete Note
    public void deleteNote(NoteRecord note) {
        long id;
        openDatabase();
        // A note never saved (-1) has no row to delete but is still taken out of the list; indexOf
        // finds it by NoteRecord equality.
        if (note.getRecordId() != -1) {
            id = note.getRecordId();
            this.database.delete("notes", "_id=" + id, null);
        }
        int idx = this.notes.indexOf(note);
        if (idx >= 0) {
            this.notes.remove(idx);
        }
        this.dbHelper.close();
    }
    //endregion

    //region Note db Helper
    private static final class NoteDbHelper extends SQLiteOpenHelper {

        String subscriptionId = "";

        NoteDbHelper(Context context, String subscriptionId) {
            // Every subscription shares the datanotes database at schema version 2; the
            // subscription id is kept only for the version 1 migration.
            super(context, "datanotes", null, 2);
            this.subscriptionId = subscriptionId;
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            db.execSQL("create table notes (_id integer primary key autoincrement, title text not null, body text not null, noteid text not null, tocpath text not null, context text not null, fxid text not null, docid text not null, paraid text not null, datemod text not null, subscriptionid text not null);");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 to 2 keeps existing notes: the new columns get empty defaults and every
            // row is given the current subscription id. Any other version change drops the table
            // and all its notes.
            if (oldVersion == 1 && newVersion == 2) {
                db.execSQL("ALTER TABLE notes ADD tocpath text not null DEFAULT ''");
                db.execSQL("ALTER TABLE notes ADD context text not null DEFAULT ''");
                db.execSQL("ALTER TABLE notes ADD fxid text not null DEFAULT ''");
                db.execSQL("ALTER TABLE notes ADD docid text not null DEFAULT ''");
                db.execSQL("ALTER TABLE notes ADD paraid text not null DEFAULT ''");
                db.execSQL("ALTER TABLE notes ADD datemod text not null DEFAULT ''");
                db.execSQL("ALTER TABLE notes ADD subscriptionid text not null DEFAULT ''");
                ContentValues values = new ContentValues();
                values.put("subscriptionid", this.subscriptionId);
                db.update("notes", values, null, null);
                return;
            }
            db.execSQL("DROP TABLE IF EXISTS notes");
            onCreate(db);
        }
    }
    //endregion
}
