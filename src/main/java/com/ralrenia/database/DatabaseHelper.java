/*
 * Keeps a local SQLite copy of inbox messages in one table and maps rows to and from InboxModel
 * objects. Each method opens the database through SQLiteOpenHelper and runs one statement, and
 * most close it again before returning; the helper reopens it on the next call. A row has a local
 * autoincrement key COLUMN_ID, exposed as dbId, beside the message's own id COLUMN_MID.
 * COLUMN_ISDELETED acts as a flag that updateMessage writes and getMessages filters on, while
 * getAllMessages ignores it.
 */
package com.ralrenia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralrenia.database.models.Message;
import com.ralrenia.models.InboxModel;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade run on existing installs, which drops the table and with
     * it every stored message.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "notes_db";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Messages(" +
                "COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "COLUMN_MID INTEGER," +
                "COLUMN_MSENDER TEXT," +
                "COLUMN_MTEXT TEXT," +
                "COLUMN_MSUBJECT TEXT," +
                "COLUMN_MDATE TEXT," +
                "COLUMN_ISDELETED TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Messages");
        onCreate(sqLiteDatabase);
    }

    public long insertMessage(InboxModel message) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("COLUMN_MID", message.getId());
        values.put("COLUMN_MSENDER", message.getSender());
        values.put("COLUMN_MTEXT", message.getText());
        values.put("COLUMN_MSUBJECT", message.getSubject());
        values.put("COLUMN_MDATE", message.getDate());
        values.put("COLUMN_ISDELETED", message.getIsDeleted());

        // insert returns the new COLUMN_ID, or -1 if the row could not be written, and callers get
        // that value unchanged.
        long id = database.insert("Messages", null, values);
        database.close();
        return id;
    }

    public List<InboxModel> getAllMessages() {
        List<InboxModel> messagesList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM Messages";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // moveToFirst is false on an empty table, so the loop is skipped and an empty list is
        // returned rather than null.
        if (cursor.moveToFirst()) {
            do {
                InboxModel message = new InboxModel();
                message.setDbId(cursor.getInt(cursor.getColumnIndex("COLUMN_ID")));
                message.setId(cursor.getInt(cursor.getColumnIndex("COLUMN_MID")));
                message.setSender(cursor.getString(cursor.getColumnIndex("COLUMN_MSENDER")));
                message.setSubject(cursor.getString(cursor.getColumnIndex("COLUMN_MSUBJECT")));
                message.setText(cursor.getString(cursor.getColumnIndex("COLUMN_MTEXT")));
                message.setDate(cursor.getString(cursor.getColumnIndex("COLUMN_MDATE")));
                message.setIsDeleted(cursor.getString(cursor.getColumnIndex("COLUMN_ISDELETED")));

                messagesList.add(message);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return messagesList;
    }

    public List<InboxModel> getMessages() {
        List<InboxModel> messagesList = new ArrayList<>();
        // Only rows whose flag compares equal to 0 come back, so a message marked through
        // updateMessage with any other value drops out of this list but stays in getAllMessages.
        String selectQuery = "SELECT * FROM Messages where COLUMN_ISDELETED = 0";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                InboxModel message = new InboxModel();
                message.setDbId(cursor.getInt(cursor.getColumnIndex("COLUMN_ID")));
                message.setId(cursor.getInt(cursor.getColumnIndex("COLUMN_MID")));
                message.setSender(cursor.getString(cursor.getColumnIndex("COLUMN_MSENDER")));
                message.setSubject(cursor.getString(cursor.getColumnIndex("COLUMN_MSUBJECT")));
                message.setText(cursor.getString(cursor.getColumnIndex("COLUMN_MTEXT")));
                message.setDate(cursor.getString(cursor.getColumnIndex("COLUMN_MDATE")));
                message.setIsDeleted(cursor.getString(cursor.getColumnIndex("COLUMN_ISDELETED")));

                messagesList.add(message);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return messagesList;
    }

    public int getMessageCount() {
        // Counts by loading every row and reading the cursor size, so flagged rows are included;
        // three stored messages with one flagged still give 3.
        String countQuery = "SELECT  * FROM Messages";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;

    }

    public boolean checkRecord(int message_id) {
        // COLUMN_MID is not unique, so several rows can share an id; the count test below treats
        // one match and many alike.
        String query = "SELECT COLUMN_MID FROM Messages" +
                " WHERE COLUMN_MID=" + message_id;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    public int updateMessage(String message_id, String value) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("COLUMN_ISDELETED", value);
        // Every row with the given COLUMN_MID gets the new flag; the return value is how many rows
        // changed, 0 when the id is not stored.
        return database.update("Messages", values, "COLUMN_MID = ?",
                new String[]{message_id});
    }

    public void deleteNote(Message note) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on the local key COLUMN_ID, not on COLUMN_MID, using the Message's getId value;
        // no match deletes nothing and raises no error.
        db.delete("Messages", "COLUMN_ID = ?",
                new String[]{String.valueOf(note.getId())});
        db.close();
    }

    public void clearDataBase(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes all rows but keeps the table; because COLUMN_ID is AUTOINCREMENT, SQLite does
        // not reuse earlier keys after this, so new rows continue numbering past the old highest
        // value.
        db.execSQL("delete from Messages");
        dbHelper.close();
    }
}
