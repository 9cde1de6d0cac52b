// Stand-in for the Audience Network's banner adapter: a loaded banner ad.
package com.facebook.ads.internal.adapters;

import com.facebook.ads.internal.protocol.AdPlacementType;

public class BannerAdapter extends AdAdapter {
    @Override
    public AdPlacementType getPlacementType() {
        return AdPlacementType.BANNER;
    }
}
