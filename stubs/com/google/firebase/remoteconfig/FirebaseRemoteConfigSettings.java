// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings and its Builder: the
// settings the app builds with no option set.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {
        /**
         * Builds settings that hold no values at all, unlike Firebase's, which carry a fetch
         * timeout and a minimum fetch interval.
         */
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
