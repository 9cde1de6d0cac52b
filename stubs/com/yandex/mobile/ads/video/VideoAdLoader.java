// Stand-in for the Yandex Mobile Ads SDK's VideoAdLoader: here only its listener type, which
// MainThreadVideoAdLoadListener delivers to.
package com.yandex.mobile.ads.video;

import com.yandex.mobile.ads.impl.VideoAd;

public final class VideoAdLoader {
    /**
     * With a private constructor and no load methods, this stub can never load an ad, unlike the
     * SDK's VideoAdLoader, which is created and asked to load.
     */
    private VideoAdLoader() {
    }

    public interface OnVideoAdLoadedListener {
        void onVideoAdLoaded(VideoAd videoAd);

        void onVideoAdFailedToLoad(VideoAdError error);
    }
}
