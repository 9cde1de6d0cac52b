// Stand-in for the Yandex Mobile Ads SDK's video RequestListener: the result of an ad request.
package com.yandex.mobile.ads.video;

public interface RequestListener {
    /**
     * The result is typed Object here, while the SDK's RequestListener is generic in its result
     * type.
     */
    void onSuccess(Object result);

    void onFailure(VideoAdError error);
}
