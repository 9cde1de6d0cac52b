// Stand-in for the Audience Network's display ad controller listener.
package com.facebook.ads.internal.adapters;

import android.view.View;

import com.facebook.ads.internal.protocol.InternalAdError;

public interface AdControllerListener {
    /** The ad was clicked. */
    void onAdClicked();

    /** The ad's content view is ready. */
    void onContentViewReady(View view);

    /** An ad was loaded. */
    void onAdLoaded(AdAdapter ad);

    /** The ad failed. */
    void onError(InternalAdError error);

    /** An impression was logged. */
    void onLoggingImpression();
}
