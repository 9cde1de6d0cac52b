// Stand-in for the Audience Network's display ad controller listener.
package com.facebook.ads.internal.adapters;

import android.view.View;

public interface i {
    /** The ad was clicked. */
    void a();

    /** The ad's content view is ready. */
    void a(View view);

    /** An ad was loaded. */
    void a(a_2 ad);

    /** The ad failed. */
    void a(com.facebook.ads.internal.protocol.a_2 error);

    /** An impression was logged. */
    void b();
}
