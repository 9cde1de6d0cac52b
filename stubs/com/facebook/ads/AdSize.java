// Stand-in for the Audience Network's AdSize: the banner size (and the interstitial size "c", which a
// banner view refuses).
package com.facebook.ads;

import com.facebook.ads.internal.protocol.e;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(e.BANNER_HEIGHT_50);
    public static final AdSize c = new AdSize(e.INTERSTITIAL);

    private final e type;

    private AdSize(e type) {
        this.type = type;
    }

    public e a() {
        return type;
    }
}
