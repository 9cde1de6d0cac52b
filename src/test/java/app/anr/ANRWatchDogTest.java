/*
 * Checks ANRWatchDog against Robolectric's main looper, with a one-shot latch as the callback. One
 * test leaves the looper unrun and expects a report within 8 seconds. The other runs the looper
 * every 50 ms for 6 seconds and expects none.
 */
package app.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The test thread is the main thread here: it is blocked while it runs no message of its looper. */
@RunWith(RobolectricTestRunner.class)
public class ANRWatchDogTest {
    private final CountDownLatch reports = new CountDownLatch(1);
    private final ANRWatchDog watchDog = new ANRWatchDog(reports::countDown);

    @After
    public void stop() throws Exception {
        // The watchdog's thread is reached by reflection through its field watchdogThread and is
        // interrupted after each test.
        Field thread = ANRWatchDog.class.getDeclaredField("watchdogThread");
        thread.setAccessible(true);
        ((Thread) thread.get(watchDog)).interrupt();
    }

    @Test
    public void reportsABlockedMainThread() throws Exception {
        watchDog.start();
        assertTrue(reports.await(8, TimeUnit.SECONDS));
    }

    @Test
    public void quietWhileTheMainThreadRuns() throws Exception {
        watchDog.start();
        long end = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < end) {
            // idle() runs what is queued on the main looper, so the main thread answers again
            // within about 50 ms each round.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, reports.getCount());
    }
}
