// Stand-in for the Yandex Mobile Ads SDK's video ad: a loaded video ad, passed
// through to the listener as it is (no member of it is called).
package com.yandex.mobile.ads.impl;

public class VideoAd {
}
