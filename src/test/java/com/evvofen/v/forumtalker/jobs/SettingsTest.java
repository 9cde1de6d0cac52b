/*
 * Checks that each setting changed on the settings screen reaches the part of the app that reads
 * it. A test opens a forum and starts SettingsActivity from the menu's intent. It changes
 * preferences by tapping rows or picking list entries, then finishes the screen. Finally it
 * reopens the forum or restarts the app and checks the effect in the page classes, the WebView
 * settings, the window, the toolbar or the database. Scroll tests install the TallPage shadow so
 * the WebView gets a real size and a page taller than itself. The rate-dialog test moves the
 * stored installation time instead of waiting.
 */
package com.evvofen.v.forumtalker.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evvofen.v.forumtalker.Harness;
import com.evvofen.v.forumtalker.R;
import com.evvofen.v.forumtalker.d.AppGlobals;
import com.evvofen.v.forumtalker.d.ForumDao;
import com.evvofen.v.forumtalker.d.ForumDatabaseHelper;
import com.evvofen.v.forumtalker.model.ForumItem;
import com.evvofen.v.forumtalker.setting.SettingsActivity;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.jsoup.nodes.Document;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The settings screen, opened from the forum's menu, and each preference where the app reads it,
 * on the stand-in XenForo forum; the rate-the-app dialog's three days.
 */
public class SettingsTest extends Harness {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Holds the settings activity started last; leave() uses it to finish the activity and tear it
     * down.
     */
    private ActivityController<SettingsActivity> settings;

    /**
     * Robolectric's WebView has no browser behind it: here it is laid out as a plain view is, and
     * its page is 4000 px tall.
     */
    @Implements(WebView.class)
    public static class TallPage extends ShadowWebView {
        @RealObject private WebView real;

        @Implementation
        protected void onMeasure(int width, int height) {
            // The reflector's @Direct calls run View's own methods instead of ShadowWebView's, so
            // the WebView gets the size its layout gives it.
            reflector(PlainView.class, real).onMeasure(width, height);
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(PlainView.class, real).setFrame(left, top, right, bottom);
        }

        @Implementation
        protected int computeVerticalScrollRange() {
            // A fixed range lets the scroll tests compute the expected positions; for example,
            // quick scroll to the middle gives (4000 - height) / 2.
            return 4000;
        }

        @ForType(View.class)
        interface PlainView {
            @Direct void onMeasure(int width, int height);

            @Direct boolean setFrame(int left, int top, int right, int bottom);
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void open() {
        startApp();
        addForum("Stand-in", server.url("xf"));
        openForum(0);
    }

    private void toList() {
        activity.onBackPressed();
        await(() -> view(R.id.listView) != null);
    }

    /** Back to the forum list and into the forum again. */
    private Document reopen() {
        toList();
        openForum(0);
        return page();
    }

    /** Settings from the forum's menu, started for a result as the app starts them. */
    private SettingsActivity settings() {
        menu(R.id.action_settings);
        // Building the activity from the intent the app started keeps any extras the app put in.
        // setup() then brings the activity to the resumed state.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return settings.get();
    }

    /** Back from the settings to the forum. */
    private void leave() {
        // finish() marks the activity as finishing before the controller walks it through pause,
        // stop and destroy.
        settings.get().finish();
        settings.pause().stop().destroy();
    }

    private static PreferenceFragment fragment(SettingsActivity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Preference pref(SettingsActivity settings, String key) {
        return fragment(settings).findPreference(key);
    }

    /** Taps a preference's row of the settings list. */
    private static void tap(SettingsActivity settings, String key) {
        ListView list = fragment(settings).getView().findViewById(android.R.id.list);
        Preference preference = pref(settings, key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched to the preference by identity, and the click goes through the list
            // without a row view.
            if (list.getAdapter().getItem(i) == preference) list.performItemClick(null, i, i);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Taps a list preference and picks the entry of a value. */
    private static void choose(SettingsActivity settings, String key, String value) {
        tap(settings, key);
        // The entry index is looked up from the value, so the test does not depend on the entry
        // order.
        int index = ((ListPreference) pref(settings, key)).findIndexOfValue(value);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    private void touch(int action, float x, float y, long time) {
        // Every event uses down time 0, so a down, move and up sequence forms one gesture over the
        // given event times.
        webView().dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    private void swipe(float fromY, float toY) {
        // The swipe is a down, one move halfway and an up, 10 ms apart. Going from 300 to 50 moves
        // the finger up.
        touch(MotionEvent.ACTION_DOWN, 100, fromY, 0);
        touch(MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 10);
        touch(MotionEvent.ACTION_UP, 100, toY, 20);
    }

    private int background() {
        return ((ColorDrawable) activity.findViewById(R.id.main_layout).getBackground()).getColor();
    }

    @Test
    public void textSizeAndImageLoadingApplyToTheForumOpenedNext() {
        open();
        // Before any change the body has the default size class s and images load automatically.
        assertTrue(page().body().hasClass("s"));
        assertTrue(webView().getSettings().getLoadsImagesAutomatically());
        SettingsActivity settings = settings();
        // The default-section entry is absent for this forum. It does appear for the type-11 forum
        // further down.
        assertNull(pref(settings, "TITLE_DEFAULT"));
        choose(settings, "TEXT_SIZE", "l");
        // Tapping the checkbox row turns automatic image loading off.
        tap(settings, "IS_IMAGE_LOAD");
        leave();

        // Both settings take effect only once the forum is opened again.
        assertTrue(reopen().body().hasClass("l"));
        assertFalse(webView().getSettings().getLoadsImagesAutomatically());
    }

    @Test
    public void aThemeIsSavedIntoTheForumAndDarkSwitchesTheStyle() {
        open();
        assertTrue(page().body().hasClass("light_grey"));
        choose(settings(), "THEME", "dark");
        leave();
        ForumDao forums = new ForumDao(new ForumDatabaseHelper(activity));
        // The theme is stored on the saved forum's row.
        assertEquals("dark", forums.getForums().get(0).getTheme());
        // Refreshing applies the dark class to the current page without reopening the forum.
        menu(R.id.action_update);
        await(() -> page().body().hasClass("dark"));

        assertTrue(reopen().body().hasClass("dark"));
        assertEquals(R.style.DarkAppTheme, activity.getThemeResId());
        assertEquals(activity.getColor(R.color.main_dark_background), background());
        assertEquals(R.style.DarkAppTheme, settings().getThemeResId());
        leave();
        toList();
        // The forum list uses the light theme and background again.
        assertEquals(R.style.AppTheme, activity.getThemeResId());
        assertEquals(activity.getColor(R.color.main_background), background());

        addForum("Another", server.url("xf"));
        openForum(1);
        // A second forum opens with light_grey, while the first one keeps dark.
        assertTrue(page().body().hasClass("light_grey"));
        assertEquals("dark", forums.getForums().get(0).getTheme());
    }

    @Test
    public void fullScreenHidesTheTitleBarFromTheNextStart() {
        open();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Tapping the row turns full screen on; the check comes after the app starts again.
        tap(settings(), "IS_FULL_SCREEN");

        startApp();
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNotNull(view(R.id.listView));
    }

    @Test
    public void swipesHideAndShowTheToolbarAndTheHeaderWhenSet() {
        open();
        TextView title = view(R.id.title_name);
        swipe(300, 50);
        assertFalse(activity.getSupportActionBar().isShowing());
        // Without the header setting, the header's maximum height is -1, meaning no pixel limit,
        // so only the toolbar hides.
        assertEquals(-1, title.getMaxHeight());
        swipe(50, 300);
        assertTrue(activity.getSupportActionBar().isShowing());
        tap(settings(), "IS_HEAD_HIDE");

        reopen();
        TextView header = view(R.id.title_name);
        swipe(300, 50);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(0, header.getMaxHeight());
        swipe(50, 300);
        assertTrue(activity.getSupportActionBar().isShowing());
        // Shown again, the header is limited to one line height plus 19 px.
        assertEquals(header.getLineHeight() + 19, header.getMaxHeight());
    }

    @Test
    @Config(shadows = TallPage.class)
    public void quickScrollDragsAtTheEdgeScrollThePage() {
        open();
        // The touch point lies 5 px inside the right edge of the screen.
        float edge = activity.getResources().getDisplayMetrics().widthPixels - 5;
        int height = webView().getHeight();
        assertTrue(height > 100);
        touch(MotionEvent.ACTION_DOWN, edge, 10, 0);
        // Before the setting, dragging at the edge to half the view's height leaves the page at
        // the top.
        touch(MotionEvent.ACTION_MOVE, edge, height / 2f, 50);
        assertEquals(0, webView().getScrollY());
        tap(settings(), "IS_QUICK_SCROLL");

        reopen();
        touch(MotionEvent.ACTION_DOWN, edge, 10, 0);
        touch(MotionEvent.ACTION_MOVE, edge, height / 2f, 50);
        // With the setting, halfway down the view maps to halfway down the scrollable range, which
        // is (4000 - height) / 2, within 1 px.
        assertEquals((4000 - height) / 2.0, webView().getScrollY(), 1);
    }

    @Test
    @Config(shadows = TallPage.class)
    public void volumeKeysScrollThePageWhenSet() {
        open();
        int height = webView().getHeight();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        // Without the setting the key is not consumed and the page does not move.
        assertFalse(webView().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
        assertEquals(0, webView().getScrollY());
        tap(settings(), "IS_VOLUME_SCROLL");

        assertTrue(webView().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
        assertTrue(webView().onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
        // Volume down scrolls by the view's height minus 30 px. Volume up from there brings the
        // page back to 0.
        assertEquals(height - 30, webView().getScrollY());
        webView().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0, webView().getScrollY());
    }

    @Test
    public void aReplyGoesWithoutTheSignatureWhenItIsOff() throws Exception {
        open();
        tap(settings(), "IS_SIGNATURE");
        logIn("alice", "secret");
        Document forum = follow(page().selectFirst("a:contains(News and announcements)").absUrl("href"));
        follow(forum.selectFirst("a:contains(Forum rules)").absUrl("href"));
        // The sendPost argument is the quoted string inside the onclick attribute, cut out with
        // the regex.
        String link = page().selectFirst("[onclick*=sendPost(]").attr("onclick").replaceAll(".*'(.*)'.*", "$1");
        bridge("sendPost", link);
        type(R.id.post_dialog_text, "No signature here");
        click(R.id.post_dialog_send);
        await(() -> page().text().contains("No signature here"));
        // With the setting off, the posted text does not contain the app's signature string.
        assertFalse(page().text().contains(activity.getString(R.string.signature)));
    }

    @Test
    public void theDefaultSectionOpensFirstOnATypeElevenForum() {
        // A type-11 forum is saved directly through the DAO, with a start page that differs from
        // its base address.
        String start = "http://127.0.0.1:1/start/", base = "http://127.0.0.1:1/";
        new ForumDao(new ForumDatabaseHelper(RuntimeEnvironment.getApplication()))
                .saveForum(new ForumItem(null, 11, "Type 11", start, base, "", "", "", "light_grey", "UTF-8"));
        startApp();
        openForum(0);
        // Before the setting, the forum opens on its start page.
        assertEquals(start, AppGlobals.getBaseUrl());
        choose(settings(), "TITLE_DEFAULT", "1");

        reopen();
        assertEquals(1, AppGlobals.getSectionIndex());
        assertEquals(1, ((ListView) view(R.id.left_drawer)).getCheckedItemPosition());
        // With section 1 as the default, reopening checks drawer item 1. It also points the base
        // URL at the base address plus the site profile's subscriptions path.
        assertEquals(base + activity.getSiteProfile().getSubscriptionsPath(), AppGlobals.getBaseUrl());
    }

    @Test
    public void theConsentEntryShowsTheStatusAndAClickResetsIt() {
        open();
        ConsentInformation consent = ConsentInformation.getInstance(activity);
        // Personalized consent shows as No in the entry's title. Tapping the entry resets the
        // status to unknown and shows a dialog asking for a restart.
        consent.setConsentStatus(ConsentStatus.PERSONALIZED);
        SettingsActivity settings = settings();
        assertEquals(activity.getString(R.string.show_npa) + " - " + activity.getString(R.string.no),
                pref(settings, "IS_NPA").getTitle().toString());
        tap(settings, "IS_NPA");
        assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.need_restart), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void theRateDialogShowsFromThreeDaysAfterTheFirstStartUntilAnswered() {
        long before = System.currentTimeMillis();
        open();
        long due = prefs().getLong("DAY_INSTALLATION", 0);
        // The stored value is the first start plus three days, which lies between the times taken
        // before and after opening.
        assertTrue(due >= before + 3 * DAY && due <= System.currentTimeMillis() + 3 * DAY);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RDF"));
        reopen();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RDF"));

        // This moves the due time to 1 ms before the first start, so it has already passed.
        prefs().edit().putLong("DAY_INSTALLATION", due - 3 * DAY - 1).apply(); // three days on
        reopen();
        DialogFragment rate = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RDF");
        assertTrue(rate.getDialog().isShowing());
        // Cancelling gives no answer, so the dialog shows again on the next opening. The negative
        // button does answer and sets IS_VOTED, after which the dialog no longer appears.
        rate.getDialog().cancel();
        reopen();
        rate = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RDF");
        assertTrue(rate.getDialog().isShowing());
        ((AlertDialog) rate.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs().getBoolean("IS_VOTED", false));
        reopen();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RDF"));
    }
}
