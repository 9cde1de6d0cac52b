// Stand-in for the Audience Network's internal ad error.
package com.facebook.ads.internal.protocol;

public class a_2 {
    private final String message;

    public a_2(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
