// Stand-in for the Audience Network's ad size type: width and height in dp (width -1: the full width).
package com.facebook.ads.internal.protocol;

/**
 * Only two values here; the SDK's enum has more, such as BANNER_HEIGHT_90.
 */
public enum AdSizeType {
    BANNER_HEIGHT_50(-1, 50),
    INTERSTITIAL(0, 0);

    final int width;
    final int height;

    AdSizeType(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
