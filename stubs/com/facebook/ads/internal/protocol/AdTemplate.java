// Stand-in for the Audience Network's ad template: the kind of creative asked for a size.
package com.facebook.ads.internal.protocol;

public enum AdTemplate {
    WEBVIEW_BANNER_50,
    WEBVIEW_INTERSTITIAL
}
