// Stand-in for the Audience Network's AdPlacementType.
package com.facebook.ads.internal.protocol;

public enum AdPlacementType {
    /**
     * Only BANNER in this stub; the SDK's enum also has INTERSTITIAL and NATIVE, among others.
     */
    BANNER
}
