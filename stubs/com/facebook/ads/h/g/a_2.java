// Stand-in for the Audience Network's debug settings: the debug overlay is on in a debuggable app.
package com.facebook.ads.h.g;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class a_2 {
    private a_2() {
    }

    /** Is the debug overlay on. */
    public static boolean b(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
