/*
 * Checks the no-ads purchase flow and the banner it controls. Tests seed purchases or the
 * unsupported flag in BillingStore before starting the app, then press the menu's Buy item and
 * read the dialog it raises. The outcome is kept as an expiry time in the default preferences
 * under YAD_CURRENT. expiry() reads that value and setExpiry() writes it directly. adsShown()
 * counts the banners that actually show an ad.
 */
package com.evvofen.v.forumtalker.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;
import com.evvofen.v.forumtalker.Harness;
import com.evvofen.v.forumtalker.R;
import com.facebook.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Buying no ads from the forum's menu against the store stand-in, and the ad banner it gates. */
public class NoAdsTest extends Harness {
    /**
     * Both are milliseconds. YEAR is 365 days with no leap day, and the one-year tests add or
     * subtract it exactly.
     */
    private static final long HOUR = 3600000L, YEAR = 31536000000L;
    private final Context app = RuntimeEnvironment.getApplication();

    private void openForum() {
        startApp();
        addForum("Stand-in", server.url("xf"));
        openForum(0);
    }

    /** Menu Buy (MainActivity handles it and passes it on, so no assert on the click); the dialog shown last. */
    private AlertDialog buy() {
        shadowOf(activity).clickMenuItem(R.id.action_buy);
        // Idling the main looper runs the click's posted work, so the dialog exists before it is
        // fetched.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private long expiry() {
        // Returns 0 when nothing was stored, which the tests take as no paid period.
        return PreferenceManager.getDefaultSharedPreferences(app).getLong("YAD_CURRENT", 0);
    }

    private AlertDialog press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The banners shown with their ad. */
    private int adsShown() {
        int shown = 0;
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Idling first lets work posted to the main looper, such as an ad being added, run before
        // counting.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // Only direct children of the content root are checked. A banner counts only when it
            // is shown and its single child reads Ad, so a banner with no ad loaded does not
            // count.
            if (child instanceof AdView && child.isShown() && ((AdView) child).getChildCount() == 1
                    && "Ad".equals(((TextView) ((AdView) child).getChildAt(0)).getText().toString())) {
                shown++;
            }
        }
        return shown;
    }

    @Test
    public void buyingEndsCancelledAtTheUnpaidStore() {
        openForum();
        AlertDialog periods = buy();
        assertEquals(app.getString(R.string.select_period_without_ads), shadowOf(periods).getTitle().toString());
        // When no payment is taken, both the positive and the negative choice end with the
        // cancelled message, and no expiry is stored.
        assertEquals(app.getString(R.string.error_payment_canceled), message(press(periods, DialogInterface.BUTTON_POSITIVE)));

        periods = buy();
        assertEquals(app.getString(R.string.error_payment_canceled), message(press(periods, DialogInterface.BUTTON_NEGATIVE)));
        assertEquals(0, expiry());
    }

    @Test
    public void unlimitedPurchaseEndsTheAds() {
        openForum();
        assertEquals(1, adsShown());
        BillingStore.setOwnedPurchase(app, "unlimited", System.currentTimeMillis(), false);
        assertEquals(app.getString(R.string.subscription_valid_until) + app.getString(R.string.unlimited), message(buy()));
        // An unlimited purchase is stored as an expiry more than 99 years ahead.
        assertTrue(expiry() > System.currentTimeMillis() + 99 * YEAR);
        // The banner is counted again only after going back to the list, once the purchase is
        // known.
        activity.onBackPressed();
        await(() -> view(R.id.listView) != null);
        assertEquals(0, adsShown());
    }

    @Test
    public void oneYearPurchasePastItsYearIsConsumed() {
        // A purchase bought a year and an hour ago is past its year. It is consumed, which leaves
        // no purchases, no expiry and the period choice again.
        BillingStore.setOwnedPurchase(app, "one_year", System.currentTimeMillis() - YEAR - HOUR, false);
        openForum();
        assertEquals(app.getString(R.string.select_period_without_ads), shadowOf(buy()).getTitle().toString());
        assertTrue(BillingStore.getPurchases(app).isEmpty());
        assertEquals(0, expiry());
    }

    @Test
    public void oneYearPurchaseWithinItsYearGivesItsDate() {
        // A purchase ten hours old is still valid. The expiry is the purchase time plus YEAR
        // exactly, and the message ends in a two-digit day, a month word and a four-digit year.
        long bought = System.currentTimeMillis() - 10 * HOUR;
        BillingStore.setOwnedPurchase(app, "one_year", bought, false);
        openForum();
        assertTrue(message(buy()).matches(app.getString(R.string.subscription_valid_until) + "\\d\\d \\w+ \\d{4}"));
        assertEquals(bought + YEAR, expiry());
    }

    @Test
    public void oldSubscriptionPastItsYearLetsOneBuy() {
        BillingStore.setOwnedPurchase(app, "sub_1", System.currentTimeMillis() - YEAR - HOUR, false);
        openForum();
        assertEquals(app.getString(R.string.select_period_without_ads), shadowOf(buy()).getTitle().toString());
    }

    @Test
    public void storeWithoutSubscriptionsSaysSo() {
        BillingStore.setSubscriptionsUnsupported(app);
        openForum();
        assertEquals(app.getString(R.string.subscriptions_not_supported), message(buy()));
    }

    @Test
    public void bannerShowsInTheListAndTheForum() {
        startApp();
        assertEquals(1, adsShown());
        addForum("Stand-in", server.url("xf"));
        openForum(0);
        assertEquals(1, adsShown());
        // A configuration change on the main fragment must neither add a second banner nor lose
        // the first.
        mainFragment().onConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals(1, adsShown());
        activity.onBackPressed();
        await(() -> view(R.id.listView) != null);
        assertEquals(1, adsShown());
    }

    @Test
    public void bannerOnlyAnHourPastTheExpiry() {
        // At half an hour past the expiry there is still no banner. At two hours past, after going
        // back to the list, it returns, so the grace period ends somewhere between the two.
        setExpiry(System.currentTimeMillis() - HOUR / 2);
        openForum();
        assertEquals(0, adsShown());
        setExpiry(System.currentTimeMillis() - 2 * HOUR);
        activity.onBackPressed();
        await(() -> view(R.id.listView) != null);
        assertEquals(1, adsShown());
    }

    private void setExpiry(long time) {
        // commit() writes synchronously, so the app reads the new expiry the next time it checks.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("YAD_CURRENT", time).commit();
    }
}
