/*
 * Runs each user job end to end on a forum of one engine. Each test starts MainActivity, adds the
 * forum through the add form at the server's address for the engine, opens it, and drives it
 * through the Harness helpers. Links are followed by their text, and bridge calls use the
 * arguments found in the page's onclick handlers. Results are checked on screen, in toasts, in
 * ForumDao and in the server's own users, sessions and subscriptions.
 */
package com.evvofen.v.forumtalker.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evvofen.v.forumtalker.Harness;
import com.evvofen.v.forumtalker.R;
import com.evvofen.v.forumtalker.d.AppGlobals;
import com.evvofen.v.forumtalker.d.ForumDao;
import com.evvofen.v.forumtalker.d.ForumDatabaseHelper;
import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.ForumItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import forumserver.Forum;

/**
 * The jobs of a forum of one engine, each started from the app's start as a user would, against
 * the stand-in forum server. The subclasses name the engines (their path on the server and type).
 */
public abstract class ForumJobs extends Harness {
    /**
     * Captures the first single-quoted argument of a WebView bridge call: in
     * WebView.sendPost('t/1', 2), group 1 is t/1, and the capture stops at the next quote.
     */
    private static final Pattern BRIDGE_ARG = Pattern.compile("WebView\\.\\w+\\('([^']*)'");
    protected final String engine;
    /**
     * The engine's index in R.array.forum_type_name and the type ForumDao has to store for it.
     */
    protected final int type;

    protected ForumJobs(String engine, int type) {
        this.engine = engine;
        this.type = type;
    }

    /** Starts the app, adds this engine's forum by its address and opens it at its start page. */
    protected Document open() {
        startApp();
        addForum("Stand-in " + engine, server.url(engine));
        // Position 0, because the freshly reset database holds only the forum just added.
        openForum(0);
        return page();
    }

    protected static String link(Document page, String text) {
        // jsoup's :contains matches text case-insensitively, including descendants' text, and the
        // first element in document order wins; absUrl resolves against the base URL the page was
        // parsed with.
        Element a = page.selectFirst("a:contains(" + text + ")");
        assertNotNull("no link " + text + " in " + page.body().text(), a);
        return a.absUrl("href");
    }

    /** The argument of the page's call of a bridge method, e.g. the topic address of addSubscription. */
    protected static String bridgeArg(Document page, String method) {
        // The onclick attribute has to contain WebView.<method>( literally, for example
        // WebView.addSubscription(.
        Element caller = page.selectFirst("[onclick*=WebView." + method + "(]");
        assertNotNull("no " + method + " on the page", caller);
        Matcher m = BRIDGE_ARG.matcher(caller.attr("onclick"));
        assertTrue(m.find());
        return m.group(1);
    }

    private String title() {
        return ((TextView) view(R.id.title_name)).getText().toString();
    }

    protected Document topic(String forumName, String topicTitle) {
        // Drawer item 2 has to show a link named after the forum, whose page in turn links the
        // topic by its title.
        follow(link(section(2), forumName));
        return follow(link(page(), topicTitle));
    }

    @Test
    public void addDetectsTheEngineAndSaves() {
        startApp();
        addForum("Stand-in " + engine, server.url(engine));
        ForumItem saved = new ForumDao(new ForumDatabaseHelper(activity)).getForums().get(0);
        assertEquals(Integer.valueOf(type), saved.getType());
        // The engine label of the saved row is the name at the type's index in forum_type_name.
        assertEquals(activity.getResources().getStringArray(R.array.forum_type_name)[type],
                ((TextView) view(R.id.choice_forum_engine_name)).getText().toString());
    }

    @Test
    public void browsesAndGoesBack() throws Exception {
        Document index = open();
        assertTrue(index.text().contains("News and announcements"));
        String indexTitle = title();
        Document forumView = follow(link(index, "News and announcements"));
        assertTrue(forumView.text().contains("Forum rules"));
        Document topic = follow(link(forumView, "Welcome to the forum"));
        assertTrue(topic.text().contains("Introduce yourselves"));
        // The page link marked » carries the next page in quotes in its onclick; the regex keeps
        // the text between the last two quotes, so changePage('2') gives 2.
        String next = topic.selectFirst("[onclick*=changePage]:contains(»)").attr("onclick").replaceAll(".*'(.*)'.*", "$1");
        Document second = bridgePage("changePage", next);
        assertTrue(second.text().contains("Hello number 6"));
        Document profile = follow(link(second, "bob"));
        assertTrue(profile.text().contains("bob"));

        // Back from the profile shows the topic's second page, and the next Back shows the forum
        // view, so changePage adds no step of its own to Back.
        assertTrue(back().text().contains("Hello number 6"));
        assertTrue(back().text().contains("Forum rules"));
        menu(R.id.action_update);
        assertTrue(awaitPage(null).text().contains("Forum rules"));

        follow(link(page(), "Welcome to the forum"));
        // Tapping the action bar's custom view returns to the forum's start page and sets the base
        // URL and the title back to those of the start page.
        activity.getSupportActionBar().getCustomView().performClick();
        assertTrue(awaitPage(null).text().contains("News and announcements"));
        assertEquals(CurrentForum.getStartUrl(), AppGlobals.getBaseUrl());
        assertEquals(indexTitle, title());

        menu(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share chooser wraps the shared intent in EXTRA_INTENT; its text is the start address
        // because the start page is shown.
        assertEquals(CurrentForum.getStartUrl(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        activity.onBackPressed();
        await(() -> view(R.id.listView) != null);
        // Back from the start page ends at the forum list and clears the base URL.
        assertEquals(null, AppGlobals.getBaseUrl());
    }

    @Test
    public void logsInAndOut() {
        open();
        menu(R.id.action_authorization);
        // Enter with both fields empty is refused with one toast and a wrong password with
        // another; Cancel then closes the form.
        click(R.id.authorization_dialog_enter);
        awaitToast(R.string.enter_login_and_password);
        type(R.id.login_edit, "alice");
        type(R.id.password_edit, "wrong");
        click(R.id.authorization_dialog_enter);
        awaitToast(R.string.incorrect_login_password);
        click(R.id.authorization_dialog_cancel);

        logIn("alice", "secret");
        ForumItem saved = new ForumDao(new ForumDatabaseHelper(activity)).getForums().get(0);
        assertEquals("alice", saved.getLogin());
        Forum.User alice = server.forum.user("alice");
        // The value after each cookie's first = is looked up as a server session, and one of them
        // has to belong to alice, compared by identity.
        assertTrue("no session in " + saved.getCookie(), Arrays.stream(saved.getCookie().split(";"))
                .anyMatch(cookie -> server.forum.session(cookie.substring(cookie.indexOf('=') + 1)) == alice));

        menu(R.id.action_logout);
        await(() -> view(R.id.listView) != null);
        // Logging out goes back to the forum list and empties the stored cookie.
        assertEquals("", new ForumDao(new ForumDatabaseHelper(activity)).getForums().get(0).getCookie());
    }

    @Test
    public void repliesToATopic() throws Exception {
        open();
        logIn("alice", "secret");
        Document topic = topic("News and announcements", "Forum rules");
        // sendPost with the topic's argument opens the post form, and sending the form empty only
        // shows a toast.
        bridge("sendPost", bridgeArg(topic, "sendPost"));
        click(R.id.post_dialog_send);
        awaitToast(R.string.cannot_send_empty_message);
        type(R.id.post_dialog_text, "A reply from the app");
        click(R.id.post_dialog_send);
        // The posted text reaches the page, followed by a space and the app's signature string.
        await(() -> page().text().contains("A reply from the app " + activity.getString(R.string.signature)));
    }

    @Test
    public void subscribesAndUnsubscribes() throws Exception {
        open();
        logIn("alice", "secret");
        Document topic = topic("News and announcements", "Forum rules");
        bridge("addSubscription", bridgeArg(topic, "addSubscription"));
        Forum.User alice = server.forum.user("alice");
        // Polled on the server's own record for alice.
        await(() -> !alice.subscriptions.isEmpty());
        Document watched = section(1);
        assertTrue(watched.text().contains("Forum rules"));
        bridge("removeSubscription", bridgeArg(watched, "removeSubscription"));
        // Both the server's record and the page shown have to drop the topic.
        await(() -> alice.subscriptions.isEmpty() && !page().text().contains("Forum rules"));
    }

    /**
     * Whether the engine's client asks the forum for the results, so that a search without hits
     * gives not_found; clients that make the results address themselves open an empty result page.
     */
    protected boolean searchAsksTheForum() {
        return true;
    }

    private Document search(String text, int kind) {
        ShadowWebView.LoadDataWithBaseURL before = shadowOf(webView()).getLastLoadDataWithBaseURL();
        menu(R.id.action_search);
        type(R.id.text_search, text);
        click(kind);
        click(R.id.click_search);
        // && binds first. Null is returned for a search on the page, which loads nothing, and for
        // zebra when the client asks the forum, which shows not_found instead; every other search
        // waits for its result page.
        return kind == R.id.search_on_page || text.equals("zebra") && searchAsksTheForum() ? null : awaitPage(before);
    }

    @Test
    public void searchesTopicsPostsAndThePage() throws Exception {
        open();
        Document topics = search("chess", R.id.theme_result);
        assertTrue(topics.text().contains("Chess evenings"));
        assertFalse(topics.text().contains("News and announcements"));
        assertTrue(search("chess", R.id.message_result).text().contains("A quiet documentary about chess players"));

        Document none = search("zebra", R.id.theme_result);
        if (searchAsksTheForum()) {
            awaitToast(R.string.not_found);
        } else {
            assertFalse(none.text().toLowerCase().contains("chess"));
            // A client that builds the results address itself puts the search text into the base
            // URL.
            assertTrue(AppGlobals.getBaseUrl().contains("zebra"));
        }

        if (searchAsksTheForum()) {
            // cancelled while its search runs, the dialog's search ends without a crash
            List<Throwable> crashes = new CopyOnWriteArrayList<>();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // Exceptions that escape any thread without its own handler are collected instead of
            // ending the run; the previous handler is restored in finally.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
            try {
                // Holding the monitor of server.forum stalls any server code that synchronizes on
                // it, so Cancel is pressed while the search still waits for its answer.
                synchronized (server.forum) {
                    search("zebra", R.id.theme_result);
                    ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SDF")).getDialog()
                            .findViewById(R.id.click_cancel).performClick();
                    ShadowLooper.idleMainLooper();
                }
                // Waits without idling the looper, so what the cancelled search posts stays queued
                // and only the worker itself has to end cleanly.
                awaitWorkers();
            } finally {
                Thread.setDefaultUncaughtExceptionHandler(handler);
            }
            assertEquals(Collections.emptyList(), crashes);
        }

        search("chess", R.id.search_on_page);
        // A search on the page loads nothing and leaves the latest dialog showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A reload and a log-in of an unreachable forum end their progress with page unavailable. */
    @Test
    public void anUnreachablePageShowsPageUnavailable() throws Exception {
        Document index = open();
        follow(link(index, "News and announcements"));
        logIn("alice", "secret");
        // Logged in and on the forum view when the server goes away.
        server.stop();
        menu(R.id.action_update);
        awaitToast(R.string.page_unavailable);
        // Read again after idling: no later toast has replaced it.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.page_unavailable), toast());
        awaitWorkers();
        assertEquals(index.text(), back().text()); // the failed reload kept the page before it

        // Clears the earlier page_unavailable toast, so the next awaitToast needs a new one.
        ShadowToast.reset();
        menu(R.id.action_authorization);
        click(R.id.authorization_dialog_enter);
        awaitToast(R.string.page_unavailable);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
