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

import com.facebook.ads.internal.adapters.e0;
import com.facebook.ads.internal.adapters.i;
import com.facebook.ads.internal.protocol.AdPlacementType;
import com.facebook.ads.internal.protocol.d;
import com.facebook.ads.internal.protocol.e;
import com.facebook.ads.internal.protocol.f;
import com.facebook.ads.internal.protocol.g;

public class a_2 {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final e size;
    private i listener;
    private com.facebook.ads.internal.adapters.a_2 ad;
    private View adView;
    private boolean paused;
    private boolean impressionLogged;

    public a_2(Context context, String placementId, f template, AdPlacementType placementType, e size,
               d requestType, int adsCount, boolean isInterstitial) {
        this.context = context;
        this.size = size;
    }

    public void a(i listener) {
        this.listener = listener;
    }

    /** The loaded ad, or null before the first load. */
    public com.facebook.ads.internal.adapters.a_2 a() {
        return ad;
    }

    /** First load. */
    public void a(String adUnitRaw) {
        load();
    }

    /** Later loads: a new ad replaces the current one. */
    public void b(String adUnitRaw) {
        load();
    }

    private void load() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ad = new e0();
                impressionLogged = false;
                listener.a(ad);
            }
        });
    }

    /** Shows the loaded ad: its content view goes to the listener. */
    public void b() {
        if (ad == null) {
            return;
        }
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        g.a(context.getResources().getDisplayMetrics(), view, size);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.a();
                }
            }
        });
        adView = view;
        listener.a(view);
        logImpression();
    }

    /** Pause: the window is gone. */
    public void c() {
        paused = true;
    }

    /** Resume: the window shows again. */
    public void d() {
        paused = false;
        logImpression();
    }

    /** Pause until the window shows again or the next load. */
    public void e() {
        paused = true;
    }

    /** Destroy: drops undelivered results and the listener. */
    public void a(boolean destroy) {
        mainHandler.removeCallbacksAndMessages(null);
        listener = null;
        ad = null;
        adView = null;
    }

    private void logImpression() {
        if (adView != null && !paused && !impressionLogged && listener != null) {
            impressionLogged = true;
            listener.b();
        }
    }
}
