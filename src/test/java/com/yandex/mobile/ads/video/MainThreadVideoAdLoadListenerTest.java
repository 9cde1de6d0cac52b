/*
 * Checks that MainThreadVideoAdLoadListener delivers load results to its listener only on the main
 * looper. Results that arrive on another thread before any listener is set are held. They reach
 * the listener set later, in the order they were reported, once the main looper runs. A second
 * test checks that cancelPending drops results still waiting in the queue.
 */
package com.yandex.mobile.ads.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yandex.mobile.ads.impl.VideoAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainThreadVideoAdLoadListenerTest {
    /**
     * Everything the recorder receives, in order; ads and errors share one list, so the test can
     * also check their relative order.
     */
    private final List<Object> delivered = new ArrayList<>();
    private final MainThreadVideoAdLoadListener forwarder = new MainThreadVideoAdLoadListener();
    private final VideoAdLoader.OnVideoAdLoadedListener recorder = new VideoAdLoader.OnVideoAdLoadedListener() {
        @Override
        public void onVideoAdLoaded(VideoAd videoAd) {
            // Fails the delivery if it runs on any thread but the main looper's.
            assertTrue(Looper.getMainLooper().isCurrentThread());
            delivered.add(videoAd);
        }

        @Override
        public void onVideoAdFailedToLoad(VideoAdError error) {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            delivered.add(error);
        }
    };

    @Test
    public void deliversOnTheMainThreadToTheCurrentListener() throws Exception {
        VideoAd ad = new VideoAd();
        VideoAdError error = new VideoAdError();
        // Both results are reported from a second thread, which is joined before setListener, so
        // both come in while no listener is set.
        Thread request = new Thread(() -> {
            forwarder.onSuccess(ad);
            forwarder.onFailure(error);
        });
        request.start();
        request.join();
        forwarder.setListener(recorder);
        // setListener alone delivers nothing; the results wait on the main looper.
        assertTrue(delivered.isEmpty());
        // Runs the tasks queued on the main looper, where the forwarder's deliveries wait.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(ad, error), delivered);
    }

    @Test
    public void cancelPendingDropsWhatIsUndelivered() {
        forwarder.setListener(recorder);
        forwarder.onSuccess(new VideoAd());
        forwarder.onFailure(new VideoAdError());
        // Called after both results are reported but before the main looper runs, so both are
        // still queued.
        forwarder.cancelPending();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(delivered.isEmpty());
    }
}
