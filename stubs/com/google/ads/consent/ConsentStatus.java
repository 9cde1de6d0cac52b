// Stand-in for the Google Mobile Ads consent SDK's ConsentStatus, in its order: the app takes the
// first two (ordinal <= 1) as "non-personalised ads".
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
