package com.facebook.ads.g;

import android.view.View;

import com.facebook.ads.b_2;
import com.facebook.ads.internal.adapters.e0;

/**
 * Callbacks that all receive the reporting e0. One overload also gets its view and another an
 * error.
 */
public interface a_2 {
    void a(e0 ad);

    void a(e0 ad, View adView);

    void a(e0 ad, b_2 adError);

    void b(e0 ad);

    void c(e0 ad);

    void d(e0 ad);
}
