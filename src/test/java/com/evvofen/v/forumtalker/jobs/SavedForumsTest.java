/*
 * Exercises the saved-forum list from the start screen. This covers the add and edit dialog, the
 * remove confirmation and the comment dialog. In the add and edit dialog, Test probes an address
 * and sets Save's state and the engine type from the result. Results are checked in three places:
 * the views, the local forum database through a fresh ForumDao, and the remote database, where
 * stored() counts matching values under a path. test() always ticks the report box, so every probe
 * may record the address's status there.
 */
package com.evvofen.v.forumtalker.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvofen.v.forumtalker.Harness;
import com.evvofen.v.forumtalker.R;
import com.evvofen.v.forumtalker.d.ForumDao;
import com.evvofen.v.forumtalker.d.ForumDatabaseHelper;
import com.evvofen.v.forumtalker.model.ForumItem;
import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The saved-forum list's jobs: add, edit, remove and comment on a forum. */
public class SavedForumsTest extends Harness {

    private ForumDao dao() {
        // A new DAO over a new helper reads whatever the app has written, apart from the app's own
        // instances.
        return new ForumDao(new ForumDatabaseHelper(activity));
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Clicks a control of the list's first row. */
    private void row(int id) {
        ListView list = view(R.id.listView);
        // List rows exist only after populating, so getChildAt(0) has a row to click.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(id).performClick();
        view(id);
    }

    /** How many of the values stored in the database stand-in under a path equal the value. */
    private static long stored(String path, String value) {
        Object node = FirebaseDatabase.valueAt(path);
        // A path that holds anything other than a map, or nothing, counts as 0. Otherwise equal
        // values are counted, so a duplicate report would show as 2.
        return node instanceof Map ? ((Map<?, ?>) node).values().stream().filter(value::equals).count() : 0;
    }

    /** Fills the add form, ticks the report box and presses Test. */
    private void test(String address) {
        type(R.id.forum_dialog_link, address);
        ((CheckBox) view(R.id.forum_dialog_report)).setChecked(true);
        click(R.id.forum_dialog_test);
        // The latest dialog right after the click is taken as the probe's progress dialog, and the
        // helper returns once it has closed.
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
    }

    @Test
    public void addsAForum() {
        startApp();
        click(R.id.choice_forum_add);
        String address = server.url("xf");
        test(address);
        assertTrue(view(R.id.forum_dialog_save).isEnabled());
        // After the probe, the type spinner is at position 4. The address is recorded as supported
        // both remotely under XenForo1 and in the local database.
        assertEquals(4, ((Spinner) view(R.id.forum_dialog_type)).getSelectedItemPosition());
        assertEquals(1, stored("status/support/XenForo1", address));
        assertTrue(dao().isSupported(address));

        // Saving without a name is refused with the enter-all-data toast. With a name, saving
        // returns to the list.
        click(R.id.forum_dialog_save);
        awaitToast(R.string.enter_all_data);
        type(R.id.forum_dialog_name, "Stand-in");
        click(R.id.forum_dialog_save);
        await(() -> view(R.id.listView) != null);
        row(R.id.choice_forum_item_name);
        assertEquals("Stand-in", text(R.id.choice_forum_item_name));
        assertEquals(address, text(R.id.choice_forum_item_link));
        assertEquals("XenForo 1", text(R.id.choice_forum_engine_name));
        ForumItem saved = dao().getForums().get(0);
        assertEquals(address, saved.getBaseUrl());
        // The saved forum keeps the tested address as its base and UTF-8 as its charset.
        assertEquals("UTF-8", saved.getCharset());
    }

    @Test
    public void aCyrillicHostIsTriedInPunycode() {
        // The list is synchronized because the HTTP client may ask the selector from another
        // thread.
        final List<URI> tried = Collections.synchronizedList(new ArrayList<>());
        ProxySelector system = ProxySelector.getDefault();
        // The selector records every URI the client asks about and answers with a direct
        // connection.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                tried.add(uri);
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            startApp();
            click(R.id.choice_forum_add);
            type(R.id.forum_dialog_name, "Example");
            // Here the probe fails with the incorrect-URL toast; only the URI it tried is checked
            // below.
            test("http://пример.испытание:1/forum/");
            assertEquals(activity.getString(R.string.incorrect_url), toast());
        } finally {
            // The system selector is restored in finally, so a failed assertion cannot leave the
            // recorder installed for later tests.
            ProxySelector.setDefault(system);
        }
        // The first URI tried carries the host in its IDNA ASCII form, with the port and path
        // unchanged.
        assertEquals(URI.create("http://xn--e1afmkfd.xn--80akhbyknj4f:1/forum/"), tried.get(0));
        assertFalse(view(R.id.forum_dialog_save).isEnabled());
    }

    /** From the edit form of a XenForo forum: its type must not stick to a page of no known engine. */
    @Test
    public void aPageOfNoKnownEngineIsNotSupported() {
        startApp();
        addForum("Stand-in", server.url("xf"));
        row(R.id.choice_forum_item_edit);
        String address = server.url("plain");
        test(address);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.not_support)));
        assertEquals(1, stored("status/not_support", address));
        assertEquals(0, stored("status/support/XenForo1", address));
        // A page of no known engine is recorded as not supported, both remotely and locally. It is
        // not recorded under the XenForo support path, and Save stays disabled.
        assertTrue(dao().isNotSupported(address));
        assertFalse(view(R.id.forum_dialog_save).isEnabled());
        ((Spinner) view(R.id.forum_dialog_type)).setSelection(8);
        assertTrue(view(R.id.forum_dialog_save).isEnabled());
    }

    @Test
    public void theReportIsSentOncePerAddress() {
        startApp();
        click(R.id.choice_forum_add);
        String address = server.url("xf");
        test(address);
        // A second probe of the same address must not add a second support record.
        test(address);
        assertEquals(1, stored("status/support/XenForo1", address));
    }

    @Test
    public void editsAForum() {
        startApp();
        addForum("Stand-in", server.url("xf"));
        Integer id = dao().getForums().get(0).getId();
        row(R.id.choice_forum_item_edit);
        // A configuration change while the edit dialog is open must keep the values already filled
        // in.
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertEquals("Stand-in", text(R.id.forum_dialog_name));
        assertEquals(server.url("xf"), text(R.id.forum_dialog_link));
        assertEquals(4, ((Spinner) view(R.id.forum_dialog_type)).getSelectedItemPosition());
        type(R.id.forum_dialog_name, "Renamed");
        click(R.id.forum_dialog_save);
        await(() -> view(R.id.listView) != null);
        row(R.id.choice_forum_item_name);
        assertEquals("Renamed", text(R.id.choice_forum_item_name));
        assertEquals(1, dao().getForums().size());
        // The id is unchanged, so the edit updated the row instead of saving a new one.
        assertEquals(id, dao().getForums().get(0).getId());
    }

    @Test
    public void removesAForumOnlyOnYes() {
        startApp();
        addForum("Stand-in", server.url("xf"));
        row(R.id.choice_forum_item_remove);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.are_you_sure), shadowOf(dialog).getTitle().toString());
        // The negative button only closes the dialog and the forum stays. The positive button then
        // removes the forum from both the database and the list.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(1, dao().getForums().size());
        row(R.id.choice_forum_item_remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dao().getForums().isEmpty());
        assertEquals(0, ((ListView) view(R.id.listView)).getCount());
    }

    @Test
    public void commentsOnAForum() {
        startApp();
        String address = server.url("xf");
        addForum("Stand-in", address);
        // A comment from an hour ago is past the ten-minute wait, so the dialog opens with it
        // filled in.
        dao().saveComment(address, System.currentTimeMillis() - 3600000, "Earlier");
        row(R.id.choice_forum_item_comment);
        assertEquals("Earlier", text(R.id.report_edit_text));
        // The counter shows the characters left. It reads 193 with the 7 of Earlier and 190 with
        // the 10 of Works well, so the limit is 200.
        assertEquals("193", text(R.id.report_left_symbols));
        // An empty text is refused with a toast before anything is sent.
        type(R.id.report_edit_text, "");
        click(R.id.report_send_button);
        awaitToast(R.string.cannot_send_empty_message);
        type(R.id.report_edit_text, "Works well");
        assertEquals("190", text(R.id.report_left_symbols));
        type(R.id.report_edittext_email, "me@example.org");
        click(R.id.report_send_button);
        awaitToast(R.string.report_sent);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The remote record joins the address, text and e-mail with semicolons. The local comment
        // becomes the new text.
        assertEquals(1, stored("comments/XenForo1", address + ";Works well;me@example.org"));
        assertEquals("Works well", dao().getComment(address));
    }

    @Test
    public void aSecondCommentWaitsTenMinutes() {
        startApp();
        String address = server.url("xf");
        addForum("Stand-in", address);
        // A comment four minutes old leaves just under six of the ten minutes. The toast shows 5,
        // the remaining minutes rounded down.
        dao().saveComment(address, System.currentTimeMillis() - 240000, "Earlier");
        Object before = ShadowDialog.getLatestDialog();
        row(R.id.choice_forum_item_comment);
        assertEquals(activity.getString(R.string.wait) + 5, toast());
        // The latest dialog is unchanged, so no comment dialog opened.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }
}
