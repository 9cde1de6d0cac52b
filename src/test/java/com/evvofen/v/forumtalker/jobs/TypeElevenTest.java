/*
 * Drives the type-11 forum through the app as a user would, using Harness helpers. Each test
 * checks the result twice: in the rendered page, as a jsoup Document, and in the server's own
 * state under server.forum. Actions the page offers as onclick calls on the WebView bridge are
 * located by bridgeArg, which pulls out their quoted argument. They are then invoked through
 * bridge or bridgePage with that argument. Every test starts with startApp, through open or
 * openAsAlice, before touching activity or the page. Tests that check failure messages stop the
 * server only after the steps that need it.
 */
package com.evvofen.v.forumtalker.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evvofen.forumtalker.parser.ForumClient;
import com.evvofen.v.forumtalker.Harness;
import com.evvofen.v.forumtalker.R;
import com.evvofen.v.forumtalker.d.ForumDao;
import com.evvofen.v.forumtalker.d.ForumDatabaseHelper;
import com.evvofen.v.forumtalker.model.ForumItem;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import forumserver.Forum;
import forumserver.Hosts;

/**
 * The jobs of the type-11 forum, each started from the app's start as a user would, against the
 * stand-in site (its hosts, served by the stand-in forum server over HTTPS).
 */
public class TypeElevenTest extends Harness {
    /**
     * Captures the first single-quoted argument after "WebView.name(". For
     * "WebView.changePage('/st/5/', 2)" group 1 is "/st/5/". An argument holding a quote is cut at
     * it, and later arguments are ignored.
     */
    private static final Pattern BRIDGE_ARG = Pattern.compile("WebView\\.\\w+\\('([^']*)'");

    /** Starts the app, adds the forum by its address as a user types it, opens it. */
    private Document open() {
        // startApp must run first, since addForum and openForum work through the activity it
        // starts. openForum(0) opens the first listed forum, which is the one just added.
        startApp();
        addForum("Type eleven", Hosts.start());
        openForum(0);
        return page();
    }

    /**
     * Opens the forum, then logs in. It returns the page shown once the login has finished.
     */
    private Document openAsAlice() {
        open();
        logIn("alice", "secret");
        return page();
    }

    /** From the forum index, the first page shown. */
    private Document topic(String forumName, String title) {
        // Both follows start from the current page, so this must be called while the forum index
        // is showing.
        follow(ForumJobs.link(page(), forumName));
        return follow(ForumJobs.link(page(), title));
    }

    /** The argument of the page's first call of a bridge method whose argument holds the given text. */
    private static String bridgeArg(Document page, String method, String part) {
        // The selector is a substring match on onclick, so any element calling WebView.method( is
        // a candidate, in document order. An empty part matches the first candidate, since every
        // string contains "".
        for (Element caller : page.select("[onclick*=WebView." + method + "(]")) {
            Matcher m = BRIDGE_ARG.matcher(caller.attr("onclick"));
            if (m.find() && m.group(1).contains(part)) return m.group(1);
        }
        // The failure message carries the whole page text, to show what was on screen when no call
        // matched.
        throw new AssertionError("no " + method + " with " + part + " in " + page.body().text());
    }

    @Test
    public void addsTheForumByItsAddress() {
        startApp();
        addForum("Type eleven", Hosts.start());
        // Reads the forum back from the app's database rather than from the screen. Index 0 is the
        // only forum added.
        ForumItem saved = new ForumDao(new ForumDatabaseHelper(activity)).getForums().get(0);
        assertEquals(Integer.valueOf(11), saved.getType());
        // The typed host address is saved with "forum/" appended.
        assertEquals(Hosts.start() + "forum/", saved.getStartUrl());
        // The engine name shown is entry 11 of forum_type_name, the same index as the saved type.
        assertEquals(activity.getResources().getStringArray(R.array.forum_type_name)[11],
                ((TextView) view(R.id.choice_forum_engine_name)).getText().toString());
    }

    @Test
    public void eachDrawerSectionShowsItsPage() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("TITLE_DEFAULT", "2").commit();
        // Subscribing alice to topic 2 gives section 1 something to list once she logs in.
        server.forum.user("alice").subscriptions.add(2);
        String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.ipsic_views_array);
        assertTrue(open().text().contains("Welcome, everyone!"));
        assertEquals(names[2], ((TextView) view(R.id.title_name)).getText().toString());
        logIn("alice", "secret");
        // Entry 2 is null because section 2 was already checked before login; the loop skips it.
        // Section 5, the inbox, shows the text of the mail message.
        String[] expected = {"News and announcements", "Forum rules", null, "Favourite films", "Chess evenings", "Hi Alice, how are you?"};
        for (int i : new int[]{0, 1, 3, 4, 5}) {
            assertTrue(names[i], section(i).text().contains(expected[i]));
            assertEquals(names[i], ((TextView) view(R.id.title_name)).getText().toString());
        }
    }

    @Test
    public void browsesAForumATopicItsPagesAndBack() throws Exception {
        Document forumView = follow(ForumJobs.link(open(), "News and announcements"));
        assertTrue(forumView.text().contains("Forum rules"));
        Document topic = follow(ForumJobs.link(forumView, "Welcome to the forum"));
        assertTrue(topic.text().contains("Introduce yourselves"));
        // The "/st/5/" part picks the changePage call for the page that starts after five posts.
        // That page shows post 6 and not the first post.
        Document second = bridgePage("changePage", bridgeArg(topic, "changePage", "/st/5/"));
        assertTrue(second.text().contains("Hello number 6"));
        assertFalse(second.text().contains("Introduce yourselves"));
        // Back twice: first to the forum view, then to the index, which lists the "Support" forum
        // too.
        assertTrue(back().text().contains("Forum rules"));
        assertTrue(back().text().contains("Support"));
    }

    @Test
    public void logsInOpensTheProfileAndLogsOut() {
        open();
        menu(R.id.action_authorization);
        type(R.id.login_edit, "alice");
        type(R.id.password_edit, "wrong");
        click(R.id.authorization_dialog_enter);
        // A wrong password leaves the stored cookie empty, so no session is saved.
        awaitToast(R.string.incorrect_login_password);
        assertEquals("", new ForumDao(new ForumDatabaseHelper(activity)).getForums().get(0).getCookie());
        click(R.id.authorization_dialog_cancel);

        logIn("alice", "secret");
        // After login the menu's login item shows the user name and group as a clickable view;
        // clicking it opens her profile.
        TextView userName = (TextView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_login).getActionView();
        assertEquals("alice (Member)", userName.getText().toString());
        userName.performClick();
        await(() -> page().text().contains("2020-03-14"));
        // From the profile, the all-posts link leads to a page listing alice's posts.
        Document posts = follow(page().selectFirst("a[href*=getallposts]").absUrl("href"));
        assertTrue(posts.text().contains("Who plays chess on Fridays?"));
        // With the server down, opening the profile again must show page_unavailable and must not
        // leave the progress dialog up.
        server.stop();
        userName.performClick();
        awaitToast(R.string.page_unavailable);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Logging out returns to the forum list and clears the saved cookie.
        menu(R.id.action_logout);
        await(() -> view(R.id.listView) != null);
        assertEquals("", new ForumDao(new ForumDatabaseHelper(activity)).getForums().get(0).getCookie());
    }

    /** The gallery the image pick reads the picked file's path from. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the pick; static because Robolectric creates the provider itself.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as a JPEG image.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A plain reply's form hides the quote box, whose text would go out as a quote. */
    @Test
    public void aPlainReplyHidesTheQuoteBox() throws Exception {
        openAsAlice();
        // The "/CODE/02/" call is the reply without a quote; its form must hide both the quote
        // text and its checkbox.
        bridge("iPSicSendPost", bridgeArg(topic("News and announcements", "Forum rules"), "iPSicSendPost", "/CODE/02/"));
        await(() -> view(R.id.text_message) != null);
        assertEquals(View.GONE, view(R.id.quote_message).getVisibility());
        assertEquals(View.GONE, view(R.id.quote_checkBox).getVisibility());
    }

    @Test
    public void repliesWithSmileyVideoQuoteAndImage() throws Exception {
        openAsAlice();
        Document topic = topic("News and announcements", "Forum rules");
        // The "/CODE/06/" call replies quoting the post, so the quote box is filled with that
        // post's text.
        bridge("iPSicSendPost", bridgeArg(topic, "iPSicSendPost", "/CODE/06/"));
        await(() -> view(R.id.text_message) != null);
        assertEquals("Be polite. No spam.", ((EditText) view(R.id.quote_message)).getText().toString());
        // Sending with the message box still empty is refused with a toast, and the form stays
        // open.
        click(R.id.send_message);
        awaitToast(R.string.cannot_send_empty_message);

        type(R.id.text_message, "Agreed");
        ((EditText) view(R.id.text_message)).setSelection(6);
        click(R.id.smile_button);
        TableLayout smileys = view(R.id.smiles_table);
        // The first row of the smiley table holds five smileys; clicking the first inserts its
        // code.
        assertEquals(5, ((TableRow) smileys.getChildAt(0)).getChildCount());
        ((TableRow) smileys.getChildAt(0)).getChildAt(0).performClick();
        String withSmiley = ((EditText) view(R.id.text_message)).getText().toString();
        assertTrue(withSmiley, withSmiley.matches("Agreed :\\w+: "));

        click(R.id.media_button);
        AlertDialog video = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(video).getView()).setText("https://www.youtube.com/watch?v=abc123");
        video.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(((EditText) view(R.id.text_message)).getText().toString().endsWith("[video]https://www.youtube.com/watch?v=abc123[/video]"));

        File photo = File.createTempFile("photo", ".jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 'p', 'i', 'c'};
        Files.write(photo.toPath(), bytes);
        Gallery.path = photo.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        click(R.id.image_button);
        // The image button starts an ACTION_PICK activity for a result; receiveResult answers it
        // as if a gallery entry were chosen.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        click(R.id.send_message);
        // The send completes when the main fragment is back and the topic page shows the reply
        // text.
        await(() -> mainFragment().isVisible() && page().text().contains("Agreed"));
        Document after = page();
        // The quote is rendered on the page prefixed by the name "alice".
        assertTrue(after.text().contains("alice: Be polite. No spam."));
        assertNotNull(after.selectFirst(".youtube_video img[src*=abc123]"));
        // The newest post of topic 2 on the server is the reply, and its attachment holds exactly
        // the file's bytes.
        Forum.Post reply = server.forum.topics.get(2).last();
        assertArrayEquals(bytes, reply.attachment);
        // The page offers the attachment through a saveImage call whose address contains
        // act=attach.
        assertNotNull(after.selectFirst("[onclick*=saveImage(][onclick*=act=attach]"));
    }

    @Test
    public void complainsAboutAPost() throws Exception {
        openAsAlice();
        Document topic = topic("News and announcements", "Forum rules");
        // The "act=report" part picks the complaint call of a post in the topic.
        bridge("iPSicSendComplaint", bridgeArg(topic, "iPSicSendComplaint", "act=report"));
        await(() -> view(R.id.ipsic_911_dialog_send) != null);
        type(R.id.ipsic_911_dialog_text, "This is spam");
        click(R.id.ipsic_911_dialog_send);
        // The complaint is sent in the background, so the test waits for the server to record it.
        // The complaint is tied to the post's topic and to alice.
        await(() -> !server.forum.complaints.isEmpty());
        Forum.Complaint complaint = server.forum.complaints.get(0);
        assertEquals("This is spam", complaint.text);
        assertEquals("Forum rules", complaint.post.topic.title);
        assertEquals("alice", complaint.from.name);
    }

    @Test
    public void ratesAPost() throws Exception {
        openAsAlice();
        Document topic = topic("News and announcements", "Forum rules");
        // as the page's ratePost(row, rate) does: the topic from the topic address, the post from the row id
        Matcher topicId = Pattern.compile("topic(\\d+)").matcher(bridgeArg(topic, "addSubscription", "topic"));
        assertTrue(topicId.find());
        String row = topic.selectFirst("table[id^=p_row_]").id();
        // Stripping every non-digit from the row id gives the post number: "p_row_12" becomes 12.
        int post = Integer.parseInt(row.replaceAll("\\D", ""));
        // The bridge is called directly with topic, post, 1, 0; its returned HTML holds the new
        // rating as text.
        String html = (String) bridge("iPSicDoRatePost", Integer.parseInt(topicId.group(1)), post, 1, 0);
        assertEquals("1", org.jsoup.Jsoup.parse(html).text());
        assertEquals(1, server.forum.posts.get(post).rating);
        menu(R.id.action_update);
        // After a refresh the page's rank cell for that row, "rank_" plus the row id, shows the
        // stored rating.
        await(() -> page().selectFirst("#rank_" + row).text().equals("1"));
    }

    @Test
    public void subscribesAndUnsubscribes() throws Exception {
        openAsAlice();
        Document topic = topic("News and announcements", "Forum rules");
        // Subscribing to topic 2 is checked on the server, then in the subscriptions section,
        // section 1.
        bridge("addSubscription", bridgeArg(topic, "addSubscription", "topic"));
        Forum.User alice = server.forum.user("alice");
        await(() -> alice.subscriptions.contains(2));
        Document subscriptions = section(1);
        assertTrue(subscriptions.text().contains("Forum rules"));
        // An empty part takes the first removeSubscription call, the only subscription here. Both
        // the server list and the page must lose it.
        bridge("removeSubscription", bridgeArg(subscriptions, "removeSubscription", ""));
        await(() -> alice.subscriptions.isEmpty() && !page().text().contains("Forum rules"));
    }

    @Test
    public void searchesTopicsAndPosts() {
        open();
        menu(R.id.action_search);
        type(R.id.text_search, "chess");
        // theme_result searches topic titles. The result must link to the topic by an address
        // ending in /topic5.html, and following that link must open the topic.
        click(R.id.theme_result);
        click(R.id.click_search);
        // the topic link of a search in titles, as the parser cut it, opens the topic
        await(() -> page().selectFirst("a[href$=/topic5.html]:contains(Chess evenings)") != null);
        assertTrue(follow(ForumJobs.link(page(), "Chess evenings")).text().contains("Who plays chess on Fridays?"));

        menu(R.id.action_search);
        // No new text is typed, so this post search runs on what the field already holds.
        click(R.id.message_result);
        click(R.id.click_search);
        await(() -> page().text().contains("A quiet documentary about chess players"));

        menu(R.id.action_search);
        type(R.id.text_search, "zebra");
        click(R.id.click_search);
        // A search with no hits shows not_found.
        awaitToast(R.string.not_found);
    }

    @Test
    public void readsAndRepliesToMail() throws Exception {
        openAsAlice();
        Document inbox = section(5);
        // The inbox shows the message subject in bold.
        assertEquals("Hello", inbox.selectFirst("b:contains(Hello)").text());
        Document message = bridgePage("openPage", bridgeArg(inbox, "openPage", "/mail/inbox/"));
        assertTrue(message.text().contains("Hi Alice, how are you?"));

        // While this block runs, the test thread holds the forum object's monitor, so server code
        // locking the same object waits until the block ends.
        synchronized (server.forum) { // the dialog opens while its page is still on the way
            bridge("replyPrivateMessage", bridgeArg(message, "replyPrivateMessage", "/mail/inbox/"));
            await(() -> view(R.id.private_message_send) != null && ShadowDialog.getLatestDialog().isShowing());
        }
        EditText recipient = view(R.id.private_message_recipient);
        // The recipient field is filled from the message and then disabled. The pause lets the
        // dialog set its focus before the fields are checked.
        await(() -> !recipient.isEnabled());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); // the dialog sets its focus
        assertEquals("bob", recipient.getText().toString());
        assertFalse(recipient.isEnabled());
        assertEquals("Re: Hello", ((EditText) view(R.id.private_message_header)).getText().toString());
        EditText body = view(R.id.private_message_text);
        // The reply body starts with the original text in a quote tag naming its sender, followed
        // by a newline.
        assertEquals("[quote=bob]Hi Alice, how are you?[/quote]\n", body.getText().toString());
        body.append("Fine, thanks.");
        click(R.id.private_message_send);
        Forum.User bob = server.forum.user("bob");
        // The reply lands in bob's mailbox, the false flag of mailbox(bob, false), with the
        // subject prefixed "Re: ".
        await(() -> server.forum.mailbox(bob, false).size() == 1);
        assertEquals("Re: Hello", server.forum.mailbox(bob, false).get(0).subject);
        assertTrue(server.forum.mailbox(bob, false).get(0).text.endsWith("Fine, thanks."));

        await(() -> !page().select("[onclick*=changePrivateTopic]").isEmpty());
        // The "/mail/sent/" call opens the sent folder, which lists the reply.
        Document sent = bridgePage("changePrivateTopic", bridgeArg(page(), "changePrivateTopic", "/mail/sent/"));
        assertTrue(sent.text().contains("Re: Hello"));

        // a send that fails after the dialog closed says so
        bridge("replyPrivateMessage", bridgeArg(message, "replyPrivateMessage", "/mail/inbox/"));
        await(() -> view(R.id.private_message_recipient) != null && !view(R.id.private_message_recipient).isEnabled());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        server.stop();
        click(R.id.private_message_send);
        awaitToast(R.string.session_expired);
    }

    @Test
    public void removesAMessage() throws Exception {
        openAsAlice();
        Document message = bridgePage("openPage", bridgeArg(section(5), "openPage", "/mail/inbox/"));
        bridge("removePrivateTopic", bridgeArg(message, "removePrivateTopic", "/mail/inbox/"));
        // Removing moves message 1 to the trash on the server; the page then drops it and shows
        // the folder list.
        await(() -> server.forum.messages.get(1).trashed);
        await(() -> !page().select("[onclick*=changePrivateTopic]").isEmpty() && !page().text().contains("Hello"));

        // once more, the message gone: the failure is told and the progress goes
        bridge("removePrivateTopic", bridgeArg(message, "removePrivateTopic", "/mail/inbox/"));
        awaitToast(R.string.page_unavailable);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailedLoginGivesNoSession() throws Exception {
        startApp();
        // authorize returns null on a wrong password. On success it returns a cookie starting with
        // "SID=", whose remainder is the server's session id.
        assertNull(new ForumClient().authorize("alice", "wrong"));
        String cookie = new ForumClient().authorize("alice", "secret");
        assertEquals("alice", server.forum.session(cookie.substring("SID=".length())).name);
        // a password with symbols and letters beyond ASCII gets in as typed
        server.forum.addUser("carol", "p@ss wörd&1", "2022-01-01");
        cookie = new ForumClient().authorize("carol", "p@ss wörd&1");
        assertEquals("carol", server.forum.session(cookie.substring("SID=".length())).name);
    }

    @Test
    public void pageLoaderDispatchesByAddress() throws Exception {
        open();
        // The loader is built from the site profile of the forum just opened, so open() must come
        // first.
        com.evvofen.forumtalker.render.PageLoader loader = new com.evvofen.forumtalker.render.PageLoader(activity.getSiteProfile());
        String www = "https://" + Hosts.WWW + "/";
        // the last post of a topic, by its prefixed address, is a topic page at the post
        assertTrue(loader.getPageHtml(www + "lastpost/forum2/topic1.html").contains("Hello number 7"));
        // The INKUBATOR host's root gives a page with that host's content.
        assertTrue(loader.getPageHtml("https://" + Hosts.INKUBATOR + "/").contains("What films did you like this year?"));
        assertTrue(loader.getPageHtml(www + "forum3/").contains("Favourite films"));
        // an address of no page kind gives no page, without a request
        server.stop();
        assertEquals("", loader.getPageHtml(www + "help/"));
    }
}
