package com.facebook.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.h.k.b$d;
import com.facebook.ads.h.k.b$f;
import com.facebook.ads.internal.adapters.i;
import com.facebook.ads.internal.protocol.AdPlacementType;
import com.facebook.ads.internal.protocol.g;

/**
 * Banner view that shows content delivered by controller d_3 and reports load, show, click and
 * error events to listener e when one is set.
 */
public class d extends RelativeLayout implements a_2 {

    private static final com.facebook.ads.internal.protocol.d i =
            com.facebook.ads.internal.protocol.d.ADS;

    private final DisplayMetrics a;
    private c e;
    private b$f g_3;
    private com.facebook.ads.h.a_2 d_3;
    private final com.facebook.ads.internal.protocol.e b;
    private final String c;
    private View f;
    private volatile boolean h;

    public d(final Context context, final String placementId, AdSize adSize) {
        super(context);

        // Rejected before any field is set, so no half-built view exists.
        if (adSize == null || adSize == AdSize.c) {
            throw new IllegalArgumentException("adSize");
        }

        a = getContext().getResources().getDisplayMetrics();

        b = adSize.a();
        c = placementId;
        final com.facebook.ads.internal.protocol.f adSizeValue = g.a(b);
        d_3 = new com.facebook.ads.h.a_2(
                context,
                placementId,
                adSizeValue,
                AdPlacementType.BANNER,
                adSize.a(),
                i,
                1,
                false);

        d_3.a(
                new i() {
                    @Override
                    public void a() {
                        if (d.this.e != null) {
                            d.this.e.b(d.this);
                        }
                    }

                    @Override
                    public void a(View view) {
                        if (view == null) {
                            throw new IllegalStateException("Cannot present null view");
                        }

                        d.this.f = view;

                        // Only the newest content view is kept as the single child.
                        removeAllViews();
                        addView(d.this.f);

                        if (d.this.f instanceof b$d) {
                            // b$d views are resized for the current metrics and size here and
                            // again on every configuration change.
                            g.a(d.this.a, d.this.f, d.this.b);
                        }

                        if (d.this.e != null) {
                            d.this.e.a(d.this);
                        }

                        if (com.facebook.ads.h.g.a_2.b(getContext())) {
                            // Add overlay hint drawable to the ad content view.
                            d.this.g_3 = new b$f();
                            d.this.g_3.a(placementId);
                            d.this.g_3.b(getContext().getPackageName());
                            // d_3.a() may return null, and then that step is skipped.
                            if (d.this.d_3.a() != null) {
                                d.this.g_3.a(d.this.d_3.a().a());
                            }
                            if (d.this.f instanceof b$d) {
                                d.this.g_3.a(
                                        ((b$d) d.this.f).getViewabilityChecker());
                            }

                            d.this.f.setOnLongClickListener(
                                    new OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View view) {
                                            // Bounds are refreshed on each long press because the
                                            // content size can change after the overlay is added.
                                            d.this.g_3.setBounds(
                                                    0, 0, d.this.f.getWidth(), d.this.f.getHeight());
                                            d.this.g_3.a(!d.this.g_3.a());
                                            return true;
                                        }
                                    });

                            d.this.f.getOverlay().add(d.this.g_3);
                        }
                    }

                    @Override
                    public void a(com.facebook.ads.internal.adapters.a_2 ad) {
                        if (d.this.d_3 != null) {
                            d.this.d_3.b();
                        }
                    }

                    @Override
                    public void a(com.facebook.ads.internal.protocol.a_2 adError) {
                        if (d.this.e != null) {
                            d.this.e.a(d.this, b_2.a(adError));
                        }
                    }

                    @Override
                    public void b() {
                        if (d.this.e != null) {
                            d.this.e.c(d.this);
                        }
                    }
                });
    }

    private void a(String adUnitRaw) {
        // Only the first request loads; later ones go through b(String)
        if (!h) {
            d_3.a(adUnitRaw);
            h = true;
        } else if (d_3 != null) {
            d_3.b(adUnitRaw);
        }
    }

    /**
     * Tear-down. Nulling d_3 turns b() and visibility changes into no-ops. The overlay must come
     * off while f is still set, because f is cleared below.
     */
    public void a() {
        if (d_3 != null) {
            d_3.a(true);
            d_3 = null;
        }

        // Uses the same check that decided whether the overlay was added.
        if (g_3 != null && com.facebook.ads.h.g.a_2.b(getContext())) {
            g_3.b();
            f.getOverlay().remove(g_3);
            g_3 = null;
        }

        removeAllViews();
        f = null;
        e = null;
    }

    public void b() {
        if (d_3 == null) {
            return;
        }

        d_3.e();
    }

    public void c() {
        // Requests with a null raw string.
        a(null);
    }

    public String getPlacementId() {
        return c;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (f != null) {
            g.a(a, f, b);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (d_3 == null) {
            return;
        }

        // INVISIBLE leaves the controller untouched; only VISIBLE and GONE forward a call.
        if (visibility == VISIBLE) {
            d_3.d();
        } else if (visibility == GONE) {
            d_3.c();
        }
    }

    public void setAdListener(c adListener) {
        this.e = adListener;
    }
}
