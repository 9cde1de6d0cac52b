// Stand-in for the Audience Network's display ad controller: there is no ad server here, so a load
// gives one banner ad whose content is a plain placeholder view with the word "Ad". Results reach the
// listener on the main thread; an impression is logged once the content is out while not paused.
package com.facebook.ads.h;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.facebook.ads.internal.adapters.AdAdapter;
import com.facebook.ads.internal.adapters.AdControllerListener;
import com.facebook.ads.internal.adapters.BannerAdapter;
import com.facebook.ads.internal.protocol.AdPlacementType;
import com.facebook.ads.internal.protocol.AdSizeHelper;
import com.facebook.ads.internal.protocol.AdSizeType;
import com.facebook.ads.internal.protocol.AdTemplate;
import com.facebook.ads.internal.protocol.RequestType;

public class DisplayAdController {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final AdSizeType size;
    private AdControllerListener listener;
    private AdAdapter ad;
    private View adView;
    private boolean paused;
    private boolean impressionLogged;

    /**
     * Only context and size are kept in this stub. The placement id and the other arguments are
     * ignored, while the SDK's controller uses the placement id to request ads.
     */
    public DisplayAdController(Context context, String placementId, AdTemplate template, AdPlacementType placementType,
                               AdSizeType size, RequestType requestType, int adsCount, boolean isInterstitial) {
        this.context = context;
        this.size = size;
    }

    public void setListener(AdControllerListener listener) {
        this.listener = listener;
    }

    /** The loaded ad, or null before the first load. */
    public AdAdapter getAdapter() {
        return ad;
    }

    /** First load. */
    public void loadAd(String adUnitRaw) {
        load();
    }

    /** Later loads: a new ad replaces the current one. */
    public void reloadAd(String adUnitRaw) {
        load();
    }

    /**
     * Every load succeeds here with a new BannerAdapter and onError is never called, unlike the
     * SDK, which reports failures such as no fill.
     */
    private void load() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ad = new BannerAdapter();
                impressionLogged = false;
                listener.onAdLoaded(ad);
            }
        });
    }

    /** Shows the loaded ad: its content view goes to the listener. */
    public void showAd() {
        if (ad == null) {
            return;
        }
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        AdSizeHelper.applySize(context.getResources().getDisplayMetrics(), view, size);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        });
        adView = view;
        listener.onContentViewReady(view);
        logImpression();
    }

    /** Pause: the window is gone. */
    public void pause() {
        paused = true;
    }

    /** Resume: the window shows again. */
    public void resume() {
        paused = false;
        logImpression();
    }

    /** Pause until the window shows again or the next load. */
    public void disableAutoRefresh() {
        paused = true;
    }

    /** Destroy: drops undelivered results and the listener. */
    public void destroy(boolean destroy) {
        mainHandler.removeCallbacksAndMessages(null);
        listener = null;
        ad = null;
        adView = null;
    }

    private void logImpression() {
        if (adView != null && !paused && !impressionLogged && listener != null) {
            impressionLogged = true;
            listener.onLoggingImpression();
        }
    }
}
