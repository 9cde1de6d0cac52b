// Stand-in for the Audience Network's ad adapter: a loaded ad.
package com.facebook.ads.internal.adapters;

import com.facebook.ads.internal.protocol.AdPlacementType;

public abstract class AdAdapter {
    /** The ad's placement type. */
    public abstract AdPlacementType getPlacementType();
}
