/*
 * Hosts the app's fragments and runs the ad-removal billing flow. onCreate applies the full-screen
 * preference, rejects cookies by default, starts remote config and analytics, and adds the forum
 * chooser unless a chooser or main fragment already exists. Billing runs startBilling, then setup,
 * then an inventory query. An existing purchase becomes an expiry time stored under YAD_CURRENT;
 * otherwise a dialog launches a purchase whose result returns through onActivityResult and
 * purchaseListener. Every showMessage call also closes the single progress dialog.
 */
package com.evvofen.v.forumtalker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evvofen.v.forumtalker.inAppUtil.IabHelper;
import com.evvofen.v.forumtalker.inAppUtil.IabResult;
import com.evvofen.v.forumtalker.inAppUtil.Inventory;
import com.evvofen.v.forumtalker.inAppUtil.Purchase;
import com.evvofen.v.forumtalker.inAppUtil.PurchaseReceiver;
import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.ForumItem;
import com.evvofen.v.forumtalker.parser.SiteFactory;
import com.evvofen.v.forumtalker.parser.SiteProfile;
import com.evvofen.forumtalker.parser.ForumClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements PurchaseReceiver.PurchaseReceiverCallback {
    /**
     * Static so that code without a Context can reach the app's assets; it is reassigned in each
     * onCreate.
     */
    private static AssetManager assetManager;
    private IabHelper billingHelper;
    private PurchaseReceiver purchaseReceiver;
    private SharedPreferences prefs;
    private FirebaseRemoteConfig remoteConfig;
    private ProgressDialog progressDialog;
    private SiteProfile siteProfile;

    public static AssetManager getAssetManager() {
        return assetManager;
    }

    private void initServices() {
        FirebaseApp.initializeApp(this);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        // The cached config may be up to 3600 seconds old. It is applied only when the fetch
        // succeeds; otherwise the XML defaults set above stay in effect.
        remoteConfig.fetch(3600L).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    remoteConfig.activateFetched();
                }
            }
        });

        // Process-wide request identity, held in static fields of ForumClient and built from the
        // OS release, maker, model and SDK level.
        ForumClient.userAgent = "Yaplakal/1.06 (Android " + Build.VERSION.RELEASE + "; " +
                Build.MANUFACTURER + "," + Build.MODEL + "," + Build.VERSION.SDK_INT + ")";
        ForumClient.deviceId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YANDEX_METRICA_API_KEY").build();

        YandexMetrica.activate(this, config);
    }


    /**
     * Stores the chosen forum and the text size preference (default "s") in CurrentForum,
     * refreshes the theme id after both are set, and builds the profile that getSiteProfile
     * returns.
     */
    public void selectForum(ForumItem item) {
        CurrentForum.setItem(item);
        CurrentForum.setTextSize(prefs.getString("TEXT_SIZE", "s"));
        CurrentForum.updateThemeId();

        siteProfile = SiteFactory.createSite(item);
    }

    void showMessage(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton(getString(R.string.ok), null);
        bld.create().show();
        // Each message also ends the wait dialog, so every error path in the billing flow clears
        // the progress indicator.
        dismissProgress();
    }

    IabHelper.ConsumeFinishedListener consumeListener = new IabHelper.ConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // After an expired one_year purchase is consumed, billing restarts from setup and the
            // inventory is queried again.
            if (result.isSuccess()) {
                startBilling();
            } else {
                showMessage(getString(R.string.error_consuming));
            }
        }
    };

    IabHelper.InventoryFinishedListener inventoryListener = new IabHelper.InventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            // billingHelper is null once onDestroy or a failed setup has cleared it, so late
            // callbacks only report the error.
            if (result.isFailure() || billingHelper == null) {
                showMessage(getString(R.string.failed_query_inventory) + result.getMessage());
                return;
            }
            // Checks run in this order: sub_1, then one_year, then unlimited. The first usable
            // purchase decides and returns, and the purchase dialog appears only when none
            // applies.
            Purchase subscriptionPurchase = inventory.getPurchase("sub_1");
            if (subscriptionPurchase != null) {
                // 31536000000 ms is 365 days. An active or auto-renewing sub_1 has its expiry
                // advanced in whole years past now: bought at T, checked 2.5 years later and still
                // renewing, T + 1y moves to T + 3y.
                long createTime = subscriptionPurchase.getPurchaseTime() + 31536000000L;
                long currentTime = System.currentTimeMillis();
                if (createTime >= currentTime || subscriptionPurchase.isAutoRenewing()) {
                    while (createTime < currentTime) {
                        createTime += 31536000000L;
                    }
                    saveSubscriptionExpiry(createTime);
                    return;
                }
            }
            Purchase purchase = inventory.getPurchase("one_year");
            if (purchase != null) {
                long createTime = purchase.getPurchaseTime() + 31536000000L;
                // An expired one_year purchase is consumed so it can be bought again;
                // consumeListener then restarts billing.
                if (createTime < System.currentTimeMillis()) {
                    try {
                        billingHelper.consumeAsync(purchase,consumeListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        showMessage(getString(R.string.error_querying_inventory));
                    }
                } else {
                    saveSubscriptionExpiry(createTime);
                }
                return;
            }

            Purchase purchaseUnlimited = inventory.getPurchase("unlimited");
            if (purchaseUnlimited != null) {
                // Unlimited is stored as now plus 100 x 365 days, and saveSubscriptionExpiry
                // recognises that value by its size.
                saveSubscriptionExpiry(System.currentTimeMillis() + 31536000000L * 100);
                return;
            }

            if (!billingHelper.isSubscriptionsSupported()) {
                showMessage(getString(R.string.subscriptions_not_supported));
                return;
            }

            // Item order matters: the click handler maps position 0 to one_year and position 1 to
            // unlimited.
            final CharSequence[] items = {getString(R.string.one_year_subscription), getString(R.string.unlimited_subscription)};
            DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Both buttons share this listener, so the negative button is reported as a
                    // cancelled payment.
                    if (i != DialogInterface.BUTTON_POSITIVE) {
                        showMessage(getString(R.string.error_payment_canceled));
                        return;
                    }
                    // setSingleChoiceItems starts the checked position at 0; any position other
                    // than 0 or 1 keeps one_year.
                    int pos = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
                    String productId = "one_year";
                    if (pos == 0) {
                        productId = "one_year";
                    } else if (pos == 1) {
                        productId = "unlimited";
                    }
                    try {
                        // The flow's result returns through onActivityResult, which offers it to
                        // billingHelper before default handling.
                        billingHelper.launchPurchaseFlow(MainActivity.this, productId, 10001, purchaseListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        showMessage(getString(R.string.error_launching_purchase));
                    }
                }

            };

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getString(R.string.select_period_without_ads))
                    .setSingleChoiceItems(items, 0, null)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showMessage(getString(R.string.error_payment_canceled));
                        }
                    })
                    .setPositiveButton(getString(R.string.continue_), ocl)
                    .setNegativeButton(getString(R.string.cancel), ocl);
            builder.create().show();
        }
    };

    IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (result.isFailure() || billingHelper == null) {
                showMessage(getString(R.string.error_payment_canceled));
                return;
            }

            long currentPurchase;
            // Expiry follows the inventory rules: one_year counts from its purchase time and
            // unlimited from now. Any other SKU, sub_1 included, returns without saving.
            switch (info.getSku()) {
                case "one_year":
                    currentPurchase = info.getPurchaseTime() + 31536000000L;
                    break;
                case "unlimited":
                    currentPurchase = System.currentTimeMillis() + 31536000000L * 100;
                    break;
                default:
                    return;
            }
            saveSubscriptionExpiry(currentPurchase);
        }
    };

    private void saveSubscriptionExpiry(long currentPurchaseDateExpiry) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("YAD_CURRENT", currentPurchaseDateExpiry);
        // apply writes asynchronously; refreshAds in ChoiceForumFragment reads this key later.
        editor.apply();
        String date;
        // The cutoff is 100 x 365 days after the epoch, which now + 100 years always exceeds, so
        // the unlimited marker shows as text. Other expiries are formatted as day, month name and
        // year in the default locale.
        if (currentPurchaseDateExpiry > 31536000000L * 100) {
            date = getString(R.string.unlimited);
        } else {
            DateFormat df2 = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
            date = df2.format(currentPurchaseDateExpiry);
        }
        showMessage(getString(R.string.subscription_valid_until) + date);
    }

    @Override
    public void onPurchaseUpdated() {
        try {
            // Called through PurchaseReceiver when a purchase broadcast arrives; it re-runs the
            // inventory check with the current helper.
            billingHelper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            showMessage(getString(R.string.error_querying_inventory));
        }
    }

    @Override
    public File getCacheDir() {
        // External cache is preferred. It is null while shared storage is unavailable, and the
        // internal cache is used then.
        File dir = getExternalCacheDir();
        return (dir == null) ? super.getCacheDir() : dir;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the helper does not claim, and every result once billing is torn down, go to
        // default handling.
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        MainFragment mainFragment = (MainFragment) fm.findFragmentByTag("MF");

        // Back first navigates inside the main fragment while it reports it can go back; otherwise
        // the activity handles it as usual.
        if (mainFragment == null || (!mainFragment.canGoBack())) {
            super.onBackPressed();
        } else {
            mainFragment.goBack();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Window features must be requested before any content is set, so the preference is read
        // ahead of super.onCreate and setContentView.
        if (prefs.getBoolean("IS_FULL_SCREEN", false)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        CookieManager cookieManager = new CookieManager();
        // Installed as the process default, so every connection that uses the default
        // CookieHandler rejects all cookies.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_NONE);
        CookieHandler.setDefault(cookieManager);
        assetManager = getAssets();

        initServices();

        FragmentManager mainFragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager restores existing fragments, so the chooser is
        // added only when neither tag is present, which prevents a duplicate.
        if (mainFragmentManager.findFragmentByTag("CFF") == null &&
                mainFragmentManager.findFragmentByTag("MF") == null) {
            FragmentTransaction transaction = mainFragmentManager.beginTransaction();
            ChoiceForumFragment choiceFragment = new ChoiceForumFragment();
            transaction.add(R.id.main_layout, choiceFragment, "CFF");
            transaction.commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver exists only after a successful billing setup registered it.
        if (purchaseReceiver != null) {
            unregisterReceiver(purchaseReceiver);
            purchaseReceiver = null;
        }
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
                billingHelper = null;
            } catch (RuntimeException e) {
                billingHelper = null;
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_buy) {
            // super is still called after billing starts, so the event also reaches default
            // handling.
            startBilling();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // A showing wait dialog is closed before the activity pauses.
        dismissProgress();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. An empty array, as for an interrupted request, counts
        // as denied.
        boolean isPermissionGranted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Toast.makeText(this,
                (isPermissionGranted) ? getString(R.string.access_allowed) : getString(R.string.access_denied),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public SiteProfile getSiteProfile() {
        return siteProfile;
    }

    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    public ActionBar getActionBarInstance() {
        return getSupportActionBar();
    }

    public void startBilling() {
        // The wait dialog shown here is closed by whichever showMessage ends the flow.
        showProgress();
        // A fresh helper is created on every call, including the restart after a consume.
        billingHelper = new IabHelper(this, getString(R.string.base64_public_key));
        billingHelper.enableDebugLogging(false);
        billingHelper.startSetup(new IabHelper.SetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // The null check covers onDestroy running during setup. A failure also clears the
                // helper so later callbacks treat billing as gone.
                if (!result.isSuccess() || billingHelper == null) {
                    showMessage(getString(R.string.problem_billing) + result);
                    billingHelper = null;
                    return;
                }
                // Registered once, on the first successful setup, and unregistered in onDestroy.
                if (purchaseReceiver == null) {
                    purchaseReceiver = new PurchaseReceiver(MainActivity.this);
                    IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    registerReceiver(purchaseReceiver, filter);
                }

                try {
                    billingHelper.queryInventoryAsync(inventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    showMessage(getString(R.string.error_querying_inventory));
                }
            }
        });
    }

    public void showProgress() {
        // Keeps at most one progress dialog on screen.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.please_wait));
        }
    }
}
