// Stand-in for the Audience Network's AdListener: the events of an ad.
package com.facebook.ads;

public interface c {
    /** onAdLoaded */
    void a(a_2 ad);

    /** onError */
    void a(a_2 ad, b_2 error);

    /** onAdClicked */
    void b(a_2 ad);

    /** onLoggingImpression */
    void c(a_2 ad);
}
