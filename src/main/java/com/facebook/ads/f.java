/*
 * Declares class f with one String-returning method, a.
 */
package com.facebook.ads;

public class f {
    public String a() {
        throw null;
    }
}
