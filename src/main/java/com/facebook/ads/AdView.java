/*
 * Wraps a display ad controller in a banner-sized layout. The constructor builds the controller
 * for the given size and installs one listener that turns controller callbacks into AdListener
 * calls and changes to this view. loadAd() starts the first request and reloads on later calls.
 * When the controller reports an ad, this view asks it to show; the content view that arrives
 * through onContentViewReady becomes the only child. Window visibility pauses or resumes the
 * controller, and configuration changes resize the content. destroy() nulls the controller, after
 * which the methods that check it do nothing.
 */
package com.facebook.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.h.DisplayAdController;
import com.facebook.ads.h.g.DebugSettings;
import com.facebook.ads.h.k.DebugOverlay;
import com.facebook.ads.h.k.ViewabilityTrackedView;
import com.facebook.ads.internal.adapters.AdAdapter;
import com.facebook.ads.internal.adapters.AdControllerListener;
import com.facebook.ads.internal.protocol.AdPlacementType;
import com.facebook.ads.internal.protocol.AdSizeHelper;
import com.facebook.ads.internal.protocol.AdSizeType;
import com.facebook.ads.internal.protocol.AdTemplate;
import com.facebook.ads.internal.protocol.InternalAdError;
import com.facebook.ads.internal.protocol.RequestType;

/**
 * Banner view that shows content delivered by the controller and reports load, show, click and
 * error events to the ad listener when one is set.
 */
public class AdView extends RelativeLayout implements Ad {

    private static final RequestType REQUEST_TYPE = RequestType.ADS;

    /**
     * Read once in the constructor, and the same object is passed to every later resize.
     */
    private final DisplayMetrics displayMetrics;
    private AdListener adListener;
    private DebugOverlay debugOverlay;
    private DisplayAdController controller;
    private final AdSizeType adSizeType;
    private final String placementId;
    private View adContentView;
    /**
     * Marks that the first load has been issued; volatile so a write from one thread is seen by a
     * later loadAd on another.
     */
    private volatile boolean loadRequested;

    public AdView(final Context context, final String placementId, AdSize adSize) {
        super(context);

        // Rejected before any field is set, so no half-built view exists.
        if (adSize == null || adSize == AdSize.INTERSTITIAL) {
            // Interstitial is refused because the controller below is always built with the BANNER
            // placement type.
            throw new IllegalArgumentException("adSize");
        }

        displayMetrics = getContext().getResources().getDisplayMetrics();

        adSizeType = adSize.getType();
        this.placementId = placementId;
        final AdTemplate template = AdSizeHelper.templateFor(adSizeType);
        controller = new DisplayAdController(
                context,
                placementId,
                template,
                AdPlacementType.BANNER,
                adSize.getType(),
                REQUEST_TYPE,
                1,
                false);

        controller.setListener(
                new AdControllerListener() {
                    @Override
                    public void onAdClicked() {
                        // Every callback checks adListener because the listener is optional and
                        // destroy() clears it.
                        if (adListener != null) {
                            adListener.onAdClicked(AdView.this);
                        }
                    }

                    @Override
                    public void onContentViewReady(View view) {
                        // A null view is treated as a broken contract and thrown back into the
                        // controller.
                        if (view == null) {
                            throw new IllegalStateException("Cannot present null view");
                        }

                        adContentView = view;

                        // Only the newest content view is kept as the single child.
                        removeAllViews();
                        addView(adContentView);

                        if (adContentView instanceof ViewabilityTrackedView) {
                            // Viewability-tracked views are resized for the current metrics and size
                            // here and again on every configuration change.
                            AdSizeHelper.applySize(displayMetrics, adContentView, adSizeType);
                        }

                        // The public onAdLoaded fires only once a content view is installed, not
                        // when the controller's own onAdLoaded arrives.
                        if (adListener != null) {
                            adListener.onAdLoaded(AdView.this);
                        }

                        if (DebugSettings.isDebugOverlayEnabled(getContext())) {
                            // Add overlay hint drawable to the ad content view.
                            debugOverlay = new DebugOverlay();
                            debugOverlay.setPlacementId(placementId);
                            debugOverlay.setPackageName(getContext().getPackageName());
                            // getAdapter() may return null, and then that step is skipped.
                            if (controller.getAdapter() != null) {
                                debugOverlay.setPlacementType(controller.getAdapter().getPlacementType());
                            }
                            if (adContentView instanceof ViewabilityTrackedView) {
                                debugOverlay.setViewabilityChecker(
                                        ((ViewabilityTrackedView) adContentView).getViewabilityChecker());
                            }

                            adContentView.setOnLongClickListener(
                                    new OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View view) {
                                            // Bounds are refreshed on each long press because the
                                            // content size can change after the overlay is added.
                                            debugOverlay.setBounds(
                                                    0, 0, adContentView.getWidth(), adContentView.getHeight());
                                            // Each long press toggles the overlay, and returning
                                            // true consumes the press so no other long-click
                                            // handling runs.
                                            debugOverlay.setShown(!debugOverlay.isShown());
                                            return true;
                                        }
                                    });

                            adContentView.getOverlay().add(debugOverlay);
                        }
                    }

                    @Override
                    public void onAdLoaded(AdAdapter ad) {
                        // The controller may have been nulled by destroy() before this callback
                        // arrives.
                        if (controller != null) {
                            controller.showAd();
                        }
                    }

                    @Override
                    public void onError(InternalAdError adError) {
                        if (adListener != null) {
                            adListener.onError(AdView.this, AdError.fromInternalError(adError));
                        }
                    }

                    @Override
                    public void onLoggingImpression() {
                        if (adListener != null) {
                            adListener.onLoggingImpression(AdView.this);
                        }
                    }
                });
    }

    private void loadAd(String adUnitRaw) {
        // Only the first request loads; later ones go through reloadAd(String)
        if (!loadRequested) {
            // The flag is set only after the call returns, so if loadAd throws, the next call
            // tries a first load again instead of a reload.
            controller.loadAd(adUnitRaw);
            loadRequested = true;
        } else if (controller != null) {
            controller.reloadAd(adUnitRaw);
        }
    }

    /**
     * Tear-down. Nulling the controller turns disableAutoRefresh() and visibility changes into no-ops.
     * The overlay must come off while the content view is still set, because it is cleared below.
     */
    public void destroy() {
        if (controller != null) {
            controller.destroy(true);
            controller = null;
        }

        // Uses the same check that decided whether the overlay was added.
        if (debugOverlay != null && DebugSettings.isDebugOverlayEnabled(getContext())) {
            debugOverlay.hide();
            adContentView.getOverlay().remove(debugOverlay);
            debugOverlay = null;
        }

        // After this, the view has no children, content or listener, so later callbacks find null
        // and send nothing out.
        removeAllViews();
        adContentView = null;
        adListener = null;
    }

    public void disableAutoRefresh() {
        if (controller == null) {
            return;
        }

        controller.disableAutoRefresh();
    }

    public void loadAd() {
        // Requests with a null raw string.
        loadAd(null);
    }

    public String getPlacementId() {
        return placementId;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On a configuration change, any installed content view is resized, while on arrival only
        // viewability-tracked views are. Before the first ad arrives, nothing happens.
        if (adContentView != null) {
            AdSizeHelper.applySize(displayMetrics, adContentView, adSizeType);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (controller == null) {
            return;
        }

        // INVISIBLE leaves the controller untouched; only VISIBLE and GONE forward a call.
        if (visibility == VISIBLE) {
            controller.resume();
        } else if (visibility == GONE) {
            controller.pause();
        }
    }

    public void setAdListener(AdListener adListener) {
        // Callbacks read this field when they fire, so replacing the listener takes effect for the
        // next event, and null silences them.
        this.adListener = adListener;
    }
}
