// Stand-in for the Audience Network's size helpers: the template for a size, and a content view sized
// for it.
package com.facebook.ads.internal.protocol;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

public final class AdSizeHelper {
    private AdSizeHelper() {
    }

    public static AdTemplate templateFor(AdSizeType size) {
        return size == AdSizeType.INTERSTITIAL ? AdTemplate.WEBVIEW_INTERSTITIAL : AdTemplate.WEBVIEW_BANNER_50;
    }

    /** Sizes the view for the size at these display metrics. */
    public static void applySize(DisplayMetrics metrics, View view, AdSizeType size) {
        int width = size.width < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : Math.round(size.width * metrics.density);
        int height = Math.round(size.height * metrics.density);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        view.setLayoutParams(params);
    }
}
