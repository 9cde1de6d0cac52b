// Stand-in for the Audience Network's AdError: the error a listener gets when an ad fails.
package com.facebook.ads;

import com.facebook.ads.internal.protocol.InternalAdError;

public class AdError {
    /**
     * Only a message here; the SDK's AdError also carries an error code.
     */
    private final String message;

    private AdError(String message) {
        this.message = message;
    }

    /** From an internal error. */
    public static AdError fromInternalError(InternalAdError error) {
        return new AdError(error.getMessage());
    }

    public String getErrorMessage() {
        return message;
    }
}
