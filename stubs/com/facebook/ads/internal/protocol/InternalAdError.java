// Stand-in for the Audience Network's internal ad error.
package com.facebook.ads.internal.protocol;

public class InternalAdError {
    private final String message;

    public InternalAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
