// Stand-in for the Audience Network's AdSize: the banner size (and the interstitial size, which a banner
// view refuses).
package com.facebook.ads;

import com.facebook.ads.internal.protocol.AdSizeType;

/**
 * Only two sizes and no getWidth or getHeight in this stub, unlike the SDK's AdSize.
 */
public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(AdSizeType.BANNER_HEIGHT_50);
    public static final AdSize INTERSTITIAL = new AdSize(AdSizeType.INTERSTITIAL);

    private final AdSizeType type;

    private AdSize(AdSizeType type) {
        this.type = type;
    }

    public AdSizeType getType() {
        return type;
    }
}
