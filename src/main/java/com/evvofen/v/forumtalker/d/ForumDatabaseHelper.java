/*
 * Creates and upgrades the SQLite database "forumTalkerDB", now at schema version 3, with a forums
 * table and three tables that each store a start URL per row. onCreate builds the version 3 layout
 * directly, while onUpgrade applies each step whose range covers the old and new versions, so an
 * upgrade from 1 to 3 runs both blocks in order.
 */
package com.evvofen.v.forumtalker.d;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.evvofen.v.forumtalker.model.ForumItem;

public class ForumDatabaseHelper extends SQLiteOpenHelper {
    public ForumDatabaseHelper(Context context) {
        // Raising this number makes Android call onUpgrade on existing databases the next time
        // they are opened.
        super(context, "forumTalkerDB", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table forums (_id integer primary key autoincrement,type integer,name text,startUrl text,baseUrl text,login text,password text,cookie text,theme text,charset text)");
        database.execSQL("create table support (_id integer primary key autoincrement,startUrl text)");
        database.execSQL("create table not_support (_id integer primary key autoincrement,startUrl text)");
        database.execSQL("create table forum_comments (_id integer primary key autoincrement,startUrl text,time integer,comment text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Version 1 had only the forums table, so the other three are created with the same
        // definitions as in onCreate.
        if((oldVersion == 1) && (newVersion >= 2)) {
            database.execSQL("create table support (_id integer primary key autoincrement,startUrl text)");
            database.execSQL("create table not_support (_id integer primary key autoincrement,startUrl text)");
            database.execSQL("create table forum_comments (_id integer primary key autoincrement,startUrl text,time integer,comment text)");
        }

        if((oldVersion <= 2) && (newVersion >= 3)) {
            // The new column is appended last, so it sits at index 9 as in onCreate, and
            // getForums' positional reads stay valid.
            database.execSQL("alter table forums add column charset text");
            // Old type index -> new type index
            List<Integer> typeMapping = Arrays.asList(0, 1, 3, 9, 10, 4, 8, 11, 5, 6, 2, 7);
            List<ForumItem> forums = new ArrayList<>();
            Cursor cursor = database.query("forums", null, null, null, null, null, null);
            if(cursor.moveToFirst()) {
                do {
                    // The charset column was just added and holds no value yet, so each forum is
                    // built with "UTF-8" instead of reading column 9.
                    forums.add(new ForumItem(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), "UTF-8"));
                }
                while(cursor.moveToNext());
            }

            cursor.close();
            Iterator<ForumItem> iterator = forums.iterator();
            while(iterator.hasNext()) {
                ForumItem forum = iterator.next();
                ContentValues values = new ContentValues();
                // Stored types must be 0 to 11 to index the list. For example, old type 3 becomes
                // 9, and old type 10 becomes 2.
                values.put("type", typeMapping.get(forum.getType()));
                values.put("charset", forum.getCharset());
                database.update("forums", values, "_id=?", new String[]{String.valueOf(forum.getId())});
            }
        }
    }
}
