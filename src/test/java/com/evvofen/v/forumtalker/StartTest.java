/*
 * Checks that a forum saved through ForumDao before MainActivity starts appears as the only row of
 * the start list, with its name and the engine name for type 3.
 */
package com.evvofen.v.forumtalker;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.evvofen.v.forumtalker.d.ForumDao;
import com.evvofen.v.forumtalker.d.ForumDatabaseHelper;
import com.evvofen.v.forumtalker.model.ForumItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends Harness {

    @Test
    public void startListsTheSavedForums() {
        ForumItem item = new ForumItem();
        item.setType(3);
        item.setName("Saved forum");
        item.setStartUrl("http://127.0.0.1:1/xf/");
        item.setBaseUrl("http://127.0.0.1:1/xf/");
        item.setTheme("light_grey");
        // Saved before startApp into the database that Harness reset for this test, so the list
        // shown at start contains it.
        new ForumDao(new ForumDatabaseHelper(RuntimeEnvironment.getApplication())).saveForum(item);

        startApp();
        ListView list = view(R.id.listView);
        // Lays out the rows so that getChildAt(0) is not null.
        org.robolectric.Shadows.shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertEquals("Saved forum", ((TextView) list.getChildAt(0).findViewById(R.id.choice_forum_item_name)).getText().toString());
        assertEquals("XenForo 1", ((TextView) list.getChildAt(0).findViewById(R.id.choice_forum_engine_name)).getText().toString());
    }
}
