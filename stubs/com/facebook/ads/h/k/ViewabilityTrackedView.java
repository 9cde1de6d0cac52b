// Stand-in for the Audience Network's viewability-tracked content view type (no content view here is
// one: the placeholder is a plain view).
package com.facebook.ads.h.k;

public interface ViewabilityTrackedView {
    Object getViewabilityChecker();
}
