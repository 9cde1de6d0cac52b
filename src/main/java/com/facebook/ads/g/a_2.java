package com.facebook.ads.g;

import android.view.View;

import com.facebook.ads.AdError;
import com.facebook.ads.internal.adapters.BannerAdapter;

/**
 * Callbacks that all receive the reporting banner adapter. One overload also gets its view and another an
 * error.
 */
public interface a_2 {
    void a(BannerAdapter ad);

    void a(BannerAdapter ad, View adView);

    void a(BannerAdapter ad, AdError adError);

    void b(BannerAdapter ad);

    void c(BannerAdapter ad);

    void d(BannerAdapter ad);
}
