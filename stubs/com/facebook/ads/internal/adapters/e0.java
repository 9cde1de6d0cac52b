// Stand-in for the Audience Network's banner adapter: a loaded banner ad.
package com.facebook.ads.internal.adapters;

import com.facebook.ads.internal.protocol.AdPlacementType;

public class e0 extends a_2 {
    @Override
    public AdPlacementType a() {
        return AdPlacementType.BANNER;
    }
}
