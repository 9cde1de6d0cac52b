/*
 * Reads and writes the forums, support, not_support and forum_comments tables of the app database.
 * The open helper and the writable database are static, so every instance shares the one
 * connection opened by the first constructor call. Columns are read by position, so the indices
 * here depend on the column order in ForumDatabaseHelper's table definitions. Forums and comments
 * are saved as insert or update: forums by whether the id is null, comments by whether a row for
 * the start URL already exists.
 */
package com.evvofen.v.forumtalker.d;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import com.evvofen.v.forumtalker.model.ForumItem;

public class ForumDao {
    private static SQLiteOpenHelper helper;
    private static SQLiteDatabase database;

    /**
     * A helper passed after the first call is ignored.
     */
    public ForumDao(SQLiteOpenHelper openHelper) {
        if(ForumDao.helper == null) {
            ForumDao.helper = openHelper;
        }

        if(ForumDao.database == null) {
            ForumDao.database = ForumDao.helper.getWritableDatabase();
        }
    }

    /**
     * Counts the rows for the start URL; only saveComment calls it, to choose between update and
     * insert.
     */
    private boolean hasComments(String startUrl) {
        Cursor cursor = ForumDao.database.query("forum_comments", null, "startUrl=?", new String[]{startUrl}, null, null, null);
        boolean found = cursor.getCount() != 0;
        cursor.close();
        return found;
    }

    public List<ForumItem> getForums() {
        List<ForumItem> forums = new ArrayList<>();
        Cursor cursor = ForumDao.database.query("forums", null, null, null, null, null, null);
        if(cursor.moveToFirst()) {
            do {
                // Indices 0 to 9 follow the forums columns: _id, type, name, startUrl, baseUrl,
                // login, password, cookie, theme, charset. An empty table gives an empty list.
                forums.add(new ForumItem(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9)));
            }
            while(cursor.moveToNext());
        }

        cursor.close();
        return forums;
    }

    public void deleteForum(int id) {
        ForumDao.database.delete("forums", "_id=?", new String[]{String.valueOf(id)});
    }

    public void saveForum(ForumItem forum) {
        ContentValues values = new ContentValues();
        values.put("type", forum.getType());
        values.put("name", forum.getName());
        values.put("startUrl", forum.getStartUrl());
        values.put("baseUrl", forum.getBaseUrl());
        values.put("login", forum.getLogin());
        values.put("password", forum.getPassword());
        values.put("cookie", forum.getCookie());
        values.put("theme", forum.getTheme());
        values.put("charset", forum.getCharset());
        // A null id marks a forum not yet stored, so insert lets autoincrement assign _id;
        // otherwise the existing row with that id is overwritten.
        if(forum.getId() == null) {
            ForumDao.database.insert("forums", null, values);
        }
        else {
            ForumDao.database.update("forums", values, "_id=?", new String[]{String.valueOf(forum.getId())});
        }
    }

    public void addNotSupport(String startUrl) {
        ContentValues values = new ContentValues();
        values.put("startUrl", startUrl);
        ForumDao.database.insert("not_support", null, values);
    }

    public void saveComment(String startUrl, long time, String comment) {
        ContentValues values = new ContentValues();
        // When a row for the start URL exists, every matching row gets the new time and comment,
        // so this path never adds a second row for that URL.
        if(this.hasComments(startUrl)) {
            values.put("time", time);
            values.put("comment", comment);
            ForumDao.database.update("forum_comments", values, "startUrl = ? ", new String[]{startUrl});
        }
        else {
            values.put("startUrl", startUrl);
            values.put("time", time);
            values.put("comment", comment);
            ForumDao.database.insert("forum_comments", null, values);
        }
    }

    /**
     * Sets login, password and cookie to empty strings rather than null and leaves the other
     * columns untouched.
     */
    public void clearCredentials(ForumItem forum) {
        ContentValues values = new ContentValues();
        values.put("login", "");
        values.put("password", "");
        values.put("cookie", "");
        ForumDao.database.update("forums", values, "_id=?", new String[]{String.valueOf(forum.getId())});
    }

    public void addSupport(String startUrl) {
        ContentValues values = new ContentValues();
        values.put("startUrl", startUrl);
        ForumDao.database.insert("support", null, values);
    }

    public String getComment(String startUrl) {
        String comment = "";
        Cursor cursor = ForumDao.database.query("forum_comments", null, "startUrl = ? ", new String[]{startUrl}, null, null, null);
        if(cursor.moveToFirst()) {
            // Column 3 is comment in forum_comments (_id, startUrl, time, comment); with no row,
            // the empty string is returned.
            comment = cursor.getString(3);
        }

        cursor.close();
        return comment;
    }

    public long getCommentTime(String startUrl) {
        long time = 0;
        Cursor cursor = ForumDao.database.query("forum_comments", null, "startUrl = ? ", new String[]{startUrl}, null, null, null);
        if(cursor.moveToFirst()) {
            // Column 2 is time. A start URL with no comment yields 0, which lets ForumAdapter's
            // wait check pass at once.
            time = cursor.getLong(2);
        }

        cursor.close();
        return time;
    }

    /**
     * True when at least one not_support row has this start URL; addNotSupport inserts without
     * checking, so duplicate rows still give true.
     */
    public boolean isNotSupported(String startUrl) {
        Cursor cursor = ForumDao.database.query("not_support", null, "startUrl=?", new String[]{startUrl}, null, null, null);
        boolean found = cursor.getCount() != 0;
        cursor.close();
        return found;
    }

    public boolean isSupported(String startUrl) {
        Cursor cursor = ForumDao.database.query("support", null, "startUrl=?", new String[]{startUrl}, null, null, null);
        boolean found = cursor.getCount() != 0;
        cursor.close();
        return found;
    }
}
