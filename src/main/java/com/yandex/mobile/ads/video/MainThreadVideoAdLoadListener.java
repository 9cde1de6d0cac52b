/*
 * Receives load results on whatever thread calls onSuccess or onFailure and posts each to the main
 * looper, where the current listener, if any, is called under a lock. Swapping the listener and
 * delivering a result use the same lock, and cancelPending drops results not yet delivered.
 */
package com.yandex.mobile.ads.video;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.impl.VideoAd;

/**
 * Forwards request results to the current listener on the main thread.
 */
public final class MainThreadVideoAdLoadListener implements RequestListener {
    /**
     * Static, so one lock is shared by every instance; setListener on one instance also blocks
     * delivery on all others.
     */
    static final Object LOCK = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    VideoAdLoader.OnVideoAdLoadedListener listener;

    MainThreadVideoAdLoadListener() {
    }

    public final void cancelPending() {
        // A null token removes every callback and message this handler has queued, so results not
        // yet run are discarded.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The listener is read when a posted runnable runs, not when it is posted, so a swap or null
     * also affects results already queued.
     */
    final void setListener(VideoAdLoader.OnVideoAdLoadedListener onVideoAdLoadedListener) {
        synchronized (LOCK) {
            listener = onVideoAdLoadedListener;
        }
    }

    @Override
    public final void onFailure(final VideoAdError videoAdError) {
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                synchronized (MainThreadVideoAdLoadListener.LOCK) {
                    if (MainThreadVideoAdLoadListener.this.listener != null) {
                        MainThreadVideoAdLoadListener.this.listener.onVideoAdFailedToLoad(videoAdError);
                    }
                }
            }
        });
    }

    @Override
    public final void onSuccess(Object obj) {
        // The cast runs on the caller's thread, so a non-VideoAd result throws ClassCastException
        // there and nothing is posted.
        final VideoAd videoAd = (VideoAd) obj;
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                synchronized (MainThreadVideoAdLoadListener.LOCK) {
                    if (MainThreadVideoAdLoadListener.this.listener != null) {
                        MainThreadVideoAdLoadListener.this.listener.onVideoAdLoaded(videoAd);
                    }
                }
            }
        });
    }
}
