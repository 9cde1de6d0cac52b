/*
 * Puts one banner ad view at the bottom of the activity's content frame and tracks whether an ad
 * has arrived for it. load() builds the view on its first call, attaches it with a listener that
 * sets the loaded flag, then requests an ad. hide() and destroy() clear that flag, so isLoaded()
 * only reports an ad loaded since the last hide or destroy. destroy() detaches and releases the
 * view, and the next load() builds a fresh one.
 */
package com.evvofen.v.forumtalker.ads;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;

/**
 * A banner at the bottom of the activity's content, shown through an AdView.
 * The networks list ("0;1;2;...") names the ad networks to try; the one network here needs no choice.
 */
public class AdBanner {
    private static final String PLACEMENT_ID = "forumtalker_banner";

    private final Activity activity;
    private AdView bannerView;
    /**
     * Set to true only by the listener's onAdLoaded and reset by hide() and destroy(); a failed
     * request leaves it as it was.
     */
    private boolean loaded;

    /**
     * The networks string is not read; only the activity is kept.
     */
    public AdBanner(Activity activity, String networks) {
        this.activity = activity;
    }

    /** Shows the banner and loads an ad into it; isLoaded() turns true when the ad is in. */
    public void load() {
        // The view is built and attached once and reused afterwards, so repeated load() calls
        // never stack banners in the layout.
        if (bannerView == null) {
            bannerView = new AdView(activity, PLACEMENT_ID, AdSize.BANNER_HEIGHT_50);
            bannerView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded(Ad ad) {
                    loaded = true;
                }

                @Override
                public void onError(Ad ad, AdError error) {
                    // Failures are only logged: loaded keeps its value and no retry is made.
                    Log.d("AdBanner", "ad failed: " + error.getErrorMessage());
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });
            // android.R.id.content is the activity's content frame; FrameLayout params with
            // Gravity.BOTTOM pin the banner to the bottom edge, full width and at its own height,
            // over the content.
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(bannerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        // Needed because hide() may have set the reused view to GONE.
        bannerView.setVisibility(View.VISIBLE);
        bannerView.loadAd();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Keeps the banner shown but stops its ad. */
    public void pause() {
        if (bannerView != null) {
            // Only automatic refresh is turned off; the view stays attached and visible and loaded
            // is not changed.
            bannerView.disableAutoRefresh();
        }
    }

    /** Hides the banner; the next load() shows it again with a new ad. */
    public void hide() {
        if (bannerView != null) {
            bannerView.setVisibility(View.GONE);
        }
        loaded = false;
    }

    public void destroy() {
        // The view is removed from the frame it was added to before it is destroyed, and the field
        // is nulled so that a later load() builds and attaches a new one.
        if (bannerView != null) {
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            bannerView.destroy();
            bannerView = null;
        }
        loaded = false;
    }
}
