/*
 * Tests ForumDao's storage under Robolectric. It covers forums that are saved, updated, cleared of
 * credentials and deleted, and one comment per address together with its time. It also covers the
 * support and not-support address lists and the upgrade of a version 2 database built by hand.
 * Each test first nulls the DAO's static helper and database, so the DAO opens the new
 * application's database.
 */
package com.evvofen.v.forumtalker.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.evvofen.v.forumtalker.model.ForumItem;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForumDaoTest {
    private Context context;

    /** ForumDao keeps its database in statics: each test starts with the new application's. */
    static void resetDao() throws Exception {
        for (String name : new String[]{"helper", "database"}) {
            Field field = ForumDao.class.getDeclaredField(name);
            field.setAccessible(true);
            // Nothing is closed here, unlike in Harness; the references are only dropped.
            field.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        resetDao();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void savesUpdatesClearsAndDeletesForums() {
        ForumDao dao = new ForumDao(new ForumDatabaseHelper(context));
        ForumItem item = new ForumItem();
        item.setType(3);
        item.setName("Forum");
        item.setStartUrl("http://host/forum/");
        item.setBaseUrl("http://host/");
        item.setLogin("user");
        item.setCookie("sid=1");
        item.setTheme("light_grey");
        item.setCharset("UTF-8");
        dao.saveForum(item);

        // Read back from the database: the charset and the type survive the round trip.
        ForumItem saved = dao.getForums().get(0);
        assertEquals("Forum", saved.getName());
        assertEquals("UTF-8", saved.getCharset());
        assertEquals(Integer.valueOf(3), saved.getType());

        saved.setName("Renamed");
        // The item read back carries its id, so this second save must update the row; the list
        // below still holds one forum.
        dao.saveForum(saved);
        dao.clearCredentials(saved);
        List<ForumItem> forums = dao.getForums();
        assertEquals(1, forums.size());
        assertEquals("Renamed", forums.get(0).getName());
        // Clearing credentials leaves empty strings, not null, in the login and the cookie.
        assertEquals("", forums.get(0).getLogin());
        assertEquals("", forums.get(0).getCookie());

        dao.deleteForum(saved.getId());
        assertTrue(dao.getForums().isEmpty());
    }

    @Test
    public void keepsOneCommentPerAddressAndTheSupportLists() {
        ForumDao dao = new ForumDao(new ForumDatabaseHelper(context));
        // An address without a comment gives an empty string and time 0.
        assertEquals("", dao.getComment("http://a/"));
        assertEquals(0, dao.getCommentTime("http://a/"));
        dao.saveComment("http://a/", 100, "first");
        // A second save for the same address replaces the first, giving text second and time 200,
        // while address b keeps its own comment.
        dao.saveComment("http://a/", 200, "second");
        dao.saveComment("http://b/", 300, "other");
        assertEquals("second", dao.getComment("http://a/"));
        assertEquals(200, dao.getCommentTime("http://a/"));
        assertEquals("other", dao.getComment("http://b/"));

        assertFalse(dao.isSupported("http://a/"));
        dao.addSupport("http://a/");
        dao.addNotSupport("http://b/");
        assertTrue(dao.isSupported("http://a/"));
        // The two lists are separate: adding a to support does not put it in not-support.
        assertFalse(dao.isNotSupported("http://a/"));
        assertTrue(dao.isNotSupported("http://b/"));
    }

    @Test
    public void upgradesVersionTwoRemappingTypesAndFillingTheCharset() {
        SQLiteDatabase old = context.openOrCreateDatabase("forumTalkerDB", 0, null);
        // A version 2 forums table without a charset column, under forumTalkerDB, the database
        // name that ForumDatabaseHelper has to open for this test to reach it.
        old.execSQL("create table forums (_id integer primary key autoincrement,type integer,name text,startUrl text,baseUrl text,login text,password text,cookie text,theme text)");
        old.execSQL("create table support (_id integer primary key autoincrement,startUrl text)");
        old.execSQL("create table not_support (_id integer primary key autoincrement,startUrl text)");
        old.execSQL("create table forum_comments (_id integer primary key autoincrement,startUrl text,time integer,comment text)");
        for (int type : new int[]{2, 7}) {
            ContentValues values = new ContentValues();
            values.put("type", type);
            values.put("name", "old" + type);
            values.put("theme", "light");
            old.insert("forums", null, values);
        }
        // Marking the file as version 2 makes opening it through ForumDatabaseHelper take the
        // upgrade path from version 2.
        old.setVersion(2);
        old.close();

        List<ForumItem> forums = new ForumDao(new ForumDatabaseHelper(context)).getForums();
        // Read in insertion order: type 2 becomes 3, type 7 becomes 11, and the row of type 7 gets
        // charset UTF-8.
        assertEquals(Integer.valueOf(3), forums.get(0).getType());
        assertEquals(Integer.valueOf(11), forums.get(1).getType());
        assertEquals("UTF-8", forums.get(1).getCharset());
    }
}
