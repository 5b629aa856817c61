/*
 * Maps rows of the NewsRead SQLite table, keyed by newsId, onto objects. load fills the fields
 * from the row matching the current newsId, save inserts the fields as a new row, and remove
 * deletes by newsId. The static methods read or delete the whole table. Every method takes an open
 * SQLiteDatabase from the caller, and each method that opens a cursor closes it before returning.
 */
package com.bralebex.cea.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class NewsRead {

    /**
     * Key column matched by load and remove, so it must be set through the constructor or setter
     * before those calls.
     */
    private int newsId;
    private String timestamp;

    public NewsRead() {
    }

    public NewsRead(int newsId) {
        this.newsId = newsId;
    }

    public int getNewsId() {
        return newsId;
    }

    public void setNewsId(int newsId) {
        this.newsId = newsId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns true only when a row with this newsId exists; when none matches, the fields keep
     * their previous values.
     */
    public boolean load(SQLiteDatabase db) {
        boolean done = false;
        //#sql
        Cursor c = db.query(
                "NewsRead",
                //columnas: all fields
                new String[]{"newsId", "timestamp"},
                //where
                "newsId = ?",
                //values of where
                new String[]{"" + newsId},
                //group by
                null,
                //having
                null,
                //order
                null
        );

        // Only the first matching row is read; indexes 0 and 1 follow the order of the projection
        // array passed to the query.
        if (c.moveToFirst()) {
            done = true;
            newsId = c.getInt(0);
            timestamp = c.getString(1);
        }

        c.close();

        return done;
    }

    public boolean save(SQLiteDatabase db) {
        boolean done = false;

        ContentValues values = new ContentValues();
        values.put("newsId", newsId);
        values.put("timestamp", timestamp);

        //#sql
        long row = db.insert("NewsRead", null, values);

        // SQLiteDatabase.insert returns -1 when the insert fails, such as on a constraint
        // conflict, so any positive row id counts as success.
        done = row > 0;

        return done;
    }

    public boolean remove(SQLiteDatabase db) {
        boolean done = false;

        int rowsDeleted = db.delete(
                "NewsRead",
                "newsId = ?",
                new String[]{"" + newsId}
        );

        done = rowsDeleted > 0;
        return done;
    }

    /**
     * Returns every stored row in whatever order SQLite yields, since no ordering is requested; an
     * empty table gives an empty list, not null.
     */
    public static ArrayList<NewsRead> getItems(SQLiteDatabase db) {
        ArrayList<NewsRead> items = new ArrayList<NewsRead>();

        Cursor c = db.query(
                "NewsRead",
                //columnas: all fields
                new String[]{"newsId", "timestamp"},
                //where
                null,
                //values of where
                null,
                //group by
                null,
                //having
                null,
                //order
                null
        );

        //Cargar resultados
        if (c.moveToFirst()) {
            do {
                NewsRead item = new NewsRead();
                item.newsId = c.getInt(0);
                item.timestamp = c.getString(1);

                items.add(item);

            } while (c.moveToNext());
        }

        c.close();

        return items;
    }

    public static void removeAll(SQLiteDatabase db) {
        //#sql
        int deletedRows = db.delete(
                "NewsRead",
                null,
                null
        );
    }
}
