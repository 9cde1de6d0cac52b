// Stand-in for the Audience Network's debug settings: the debug overlay is on in a debuggable app.
package com.facebook.ads.h.g;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class DebugSettings {
    private DebugSettings() {
    }

    /** Is the debug overlay on. */
    public static boolean isDebugOverlayEnabled(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
