// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings and its Builder (b_2): the
// settings the app builds with no option set.
package com.google.firebase.remoteconfig;

public class d {
    private d() {
    }

    public static class b_2 {
        /** build */
        public d a() {
            return new d();
        }
    }
}
