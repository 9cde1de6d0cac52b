// Stand-in for the Yandex Mobile Ads SDK's VideoAdError: the failure of a video ad request (no member
// of it is called).
package com.yandex.mobile.ads.video;

public class VideoAdError {
}
