// Stand-in for the Audience Network's request type (the kind of content asked for).
package com.facebook.ads.internal.protocol;

public enum RequestType {
    ADS
}
