// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig) of the
// default app: in-app defaults from an XML resource; a fetch completes on the main thread with no
// server values (there is no config server here), and activate makes the fetched values active.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.g;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class c {
    private static c instance;

    private final com.google.firebase.c app;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private d settings;

    private c(com.google.firebase.c app) {
        this.app = app;
    }

    /** getInstance */
    public static synchronized c c() {
        com.google.firebase.c app = com.google.firebase.c.getInstance();
        if (instance == null || instance.app != app) {
            instance = new c(app);
        }
        return instance;
    }

    /** setConfigSettings */
    public void a(d settings) {
        this.settings = settings;
    }

    /** setDefaults: reads the {@code <entry><key/><value/></entry>} pairs of an XML resource. */
    public void a(int xmlResId) {
        XmlResourceParser parser = app.getApplicationContext().getResources().getXml(xmlResId);
        try {
            String tag = null;
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
                    defaults.put(key, parser.getText());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad defaults resource " + xmlResId, e);
        } finally {
            parser.close();
        }
    }

    /** fetch(cacheExpirationSeconds) */
    public g<Void> a(long cacheExpirationSeconds) {
        final g<Void> task = new g<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (c.this) {
                    fetched = new HashMap<>();
                }
                task.setResult(null);
            }
        });
        return task;
    }

    /** activate: true when fetched values were made active. */
    public synchronized boolean a() {
        if (fetched == null) {
            return false;
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return true;
    }
}
