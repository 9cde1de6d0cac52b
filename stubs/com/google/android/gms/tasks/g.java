// Stand-in for Play services' Task<T> (com.google.android.gms.tasks): completed by its producer with
// setResult; on-complete listeners are called on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class g<T> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private T result;

    /** isSuccessful */
    public synchronized boolean e() {
        return complete;
    }

    /** addOnCompleteListener(Activity, listener): not called once the activity is destroyed. */
    public synchronized g<T> a(final Activity activity, final c<T> listener) {
        Runnable call = new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed()) {
                    listener.a(g.this);
                }
            }
        };
        if (complete) {
            mainHandler.post(call);
        } else {
            pending.add(call);
        }
        return this;
    }

    public synchronized void setResult(T result) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        this.result = result;
        complete = true;
        for (Runnable call : pending) {
            mainHandler.post(call);
        }
        pending.clear();
    }
}
