/*
 * Base for tests that drive MainActivity through its views, menus, dialogs and web view under
 * Robolectric, against a ForumServer created for each test. Before each test, ForumDao's static
 * database, AppGlobals and CurrentForum are cleared. After it, the main looper runs until no other
 * thread has app frames, and then the server stops. Robolectric runs the main looper only when
 * asked, so results that worker threads post reach the app only when a helper idles it; await
 * polls a condition between idles. Page helpers record the web view's last load before an action
 * and wait for a different one.
 */
package com.evvofen.v.forumtalker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evvofen.forumtalker.views.YaWebView;
import com.evvofen.v.forumtalker.d.AppGlobals;
import com.evvofen.v.forumtalker.d.ForumDao;
import com.evvofen.v.forumtalker.model.CurrentForum;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import forumserver.ForumServer;

/**
 * Runs the app as a user does, under Robolectric, against a fresh stand-in forum server: the
 * app's process-wide state is reset before each test, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected ForumServer server;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Closes the open helper and the database when they are Closeable and nulls both, so the
        // next ForumDao opens this test's new application database instead of one left by the last
        // test.
        for (String name : new String[]{"helper", "database"}) {
            Field field = ForumDao.class.getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(null) instanceof java.io.Closeable) ((java.io.Closeable) field.get(null)).close();
            field.set(null, null);
        }
        AppGlobals.reset();
        AppGlobals.setTitle(null);
        CurrentForum.setItem(null);
        // Each test gets its own server instance, which stopServer stops.
        server = new ForumServer();
    }

    @After
    public void stopServer() {
        // The app's worker threads of this test end before the next test resets what they share.
        await(() -> !workersRunning());
        server.stop();
    }

    private static boolean workersRunning() {
        // A thread counts as a worker when any frame of its stack belongs to a class under
        // com.evvofen.; the calling thread is skipped because its own stack passes through this
        // harness.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> thread.getKey() != Thread.currentThread()
                && java.util.Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.evvofen.")));
    }

    /** Waits until the app's worker threads end, without running the main looper: what they post stays queued. */
    protected static void awaitWorkers() throws InterruptedException {
        // Polls every 20 ms for at most 20 seconds, then fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (workersRunning()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected MainActivity startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** Runs the main looper until the condition holds, as the app's worker threads finish. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The check always follows an idle, so it sees whatever the workers have posted by
            // then. An interrupted sleep fails the test as an AssertionError, because await
            // declares no checked exception.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A view of the screen, or else of the dialog shown last. */
    protected <T extends View> T view(int id) {
        ShadowLooper.idleMainLooper();
        T view = activity.findViewById(id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The activity is searched first. The latest dialog is searched only when the activity
        // lacks the id and that dialog is still showing; otherwise the result is null.
        return view != null || dialog == null || !dialog.isShowing() ? view : dialog.findViewById(id);
    }

    protected void click(int id) {
        View view = view(id);
        // Fails with the id when the view is missing or disabled, for example Save before Test has
        // enabled it.
        assertTrue("no view " + id, view != null && view.isEnabled());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** Adds a forum through the add form: Test detects the engine, Save stores it. */
    protected void addForum(String name, String address) {
        click(R.id.choice_forum_add);
        type(R.id.forum_dialog_name, name);
        type(R.id.forum_dialog_link, address);
        click(R.id.forum_dialog_test);
        // Save becomes usable only after the engine test has finished, so it is polled; the list
        // view appearing again marks the return to the forum list.
        await(() -> view(R.id.forum_dialog_save) != null && view(R.id.forum_dialog_save).isEnabled());
        click(R.id.forum_dialog_save);
        await(() -> view(R.id.listView) != null);
    }

    /** Opens the saved forum at a list position and waits for its first page. */
    protected void openForum(int position) {
        ListView list = view(R.id.listView);
        // populateItems lays out the adapter's rows so that getChildAt returns them. The click
        // goes to the row's inner layout, not through the list's item click.
        shadowOf(list).populateItems();
        list.getChildAt(position).findViewById(R.id.choice_forum_item_layout).performClick();
        // null accepts the first load there is.
        awaitPage(null);
    }

    /** Chooses an item of the options menu. */
    protected void menu(int id) {
        assertTrue(shadowOf(activity).clickMenuItem(id));
        ShadowLooper.idleMainLooper();
    }

    protected static String toast() {
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void awaitToast(int text) {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens a section from the drawer and waits for its page. */
    protected Document section(int position) {
        ShadowWebView.LoadDataWithBaseURL before = lastLoad();
        ListView drawer = view(R.id.left_drawer);
        shadowOf(drawer).populateItems();
        // The drawer, unlike the forum list, is driven through its item click, with the position
        // also passed as the id.
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        return awaitPage(before);
    }

    /** Goes Back and waits for the page it shows. */
    protected Document back() {
        ShadowWebView.LoadDataWithBaseURL before = lastLoad();
        activity.onBackPressed();
        return awaitPage(before);
    }

    /** Logs in through the authorization form and waits until the forum shows again. */
    protected void logIn(String login, String password) {
        menu(R.id.action_authorization);
        type(R.id.login_edit, login);
        type(R.id.password_edit, password);
        // Taken before Enter, so the wait below needs a load made after the log-in.
        ShadowWebView.LoadDataWithBaseURL before = lastLoadOf(mainFragment());
        click(R.id.authorization_dialog_enter);
        await(() -> mainFragment().isVisible() && lastLoad() != before);
    }

    protected MainFragment mainFragment() {
        return (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("MF");
    }

    protected YaWebView webView() {
        return mainFragment().getWebView();
    }

    private ShadowWebView.LoadDataWithBaseURL lastLoad() {
        return lastLoadOf(mainFragment());
    }

    private static ShadowWebView.LoadDataWithBaseURL lastLoadOf(MainFragment fragment) {
        // Returns null while there is no main fragment or web view yet, and awaitPage treats that
        // as not loaded.
        return fragment == null || fragment.getWebView() == null ? null : shadowOf(fragment.getWebView()).getLastLoadDataWithBaseURL();
    }

    /** Waits until the web view shows a page other than the one given, and returns it. */
    protected Document awaitPage(ShadowWebView.LoadDataWithBaseURL before) {
        // Loads are compared by reference, not by content.
        await(() -> lastLoad() != null && lastLoad() != before);
        return page();
    }

    /** The page the web view shows, parsed. */
    protected Document page() {
        ShadowWebView.LoadDataWithBaseURL load = lastLoad();
        // The base URL lets absUrl resolve the page's relative links; a page must have been loaded
        // first.
        return Jsoup.parse(load.data, load.baseUrl);
    }

    /** Follows a link of the page as the web view does when it is tapped. */
    protected Document follow(String url) {
        ShadowWebView.LoadDataWithBaseURL before = lastLoad();
        // Goes through the web view client the app set, as a tapped link does, instead of loading
        // the address directly.
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
        return awaitPage(before);
    }

    /** Calls the page's JavaScript bridge object "WebView" as a script of the page does. */
    protected Object bridge(String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView()).getJavascriptInterface("WebView");
        // Calls the first declared method with that name and argument count, even a private one.
        // Overloads with the same count are told apart only by the order reflection returns them
        // in.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Calls a bridge method that loads a page, and waits for that page. */
    protected Document bridgePage(String method, Object... args) throws Exception {
        ShadowWebView.LoadDataWithBaseURL before = lastLoad();
        bridge(method, args);
        return awaitPage(before);
    }
}
