// Stand-in for the Audience Network's AdError: the error a listener gets when an ad fails.
package com.facebook.ads;

public class b_2 {
    private final String message;

    private b_2(String message) {
        this.message = message;
    }

    /** From an internal error. */
    public static b_2 a(com.facebook.ads.internal.protocol.a_2 error) {
        return new b_2(error.getMessage());
    }

    public String getErrorMessage() {
        return message;
    }
}
