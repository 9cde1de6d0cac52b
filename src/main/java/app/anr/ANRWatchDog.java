/*
 * Detects a stalled main thread by having a background thread post a runnable to the main looper
 * and checking once per second whether it ran. start() names and starts the thread. The runnable
 * sets a shared flag that the watchdog clears before each post. When four checks in a row find the
 * flag still unset, the listener is notified once, on the watchdog thread, unless a debugger is
 * attached.
 */
package app.anr;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ANRWatchDog {
  private static final long INTERVAL_MS = TimeUnit.SECONDS.toMillis(1);

  private final AnrListener listener;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Thread watchdogThread = new WatchdogThread();
  /**
   * Written on the main thread and read on the watchdog thread, so it must be atomic.
   */
  private final AtomicBoolean tickReceived = new AtomicBoolean();
  private final Runnable tickRunnable = new Runnable() {
    @Override public void run() {
      tickReceived.set(true);
    }
  };

  public ANRWatchDog(AnrListener listener) {
    this.listener = listener;
  }

  // Public API

  public void start() {
    try {
        // Naming can throw SecurityException; the thread still starts unnamed.
        watchdogThread.setName("CR-WatchDog");
    } catch (SecurityException e) {
      // 抛出安全异常
    }
    watchdogThread.start();
  }

  public interface AnrListener {
    void onAnrDetected();
  }

  public void notifyAnr() {
    listener.onAnrDetected();
  }

  private class WatchdogThread extends Thread {
    public WatchdogThread() {
      super();
    }

    @Override public void run() {
      int missedTicks = 0;
      int ticksUntilNextPost = 0;
      while (!isInterrupted()) {
        // A new tick is posted only after the previous one has run. While a tick is still pending,
        // no new one is posted and missedTicks keeps growing by one per interval.
        if (ticksUntilNextPost == 0) {//maim 可能是空闲的, 已经处理前一个Runnable
          // 设置一个 tick 掩码, 给主线程一个 tickRunnable 的Runnable,他会切换 tickReceived 的开关
          tickReceived.set(false);
          mainHandler.post(tickRunnable);
          missedTicks = 0;//主线程救活
        }
        try {
          // Sleep for one interval
          Thread.sleep(INTERVAL_MS);
        } catch (InterruptedException e) {
          return;
        }

        if (!tickReceived.get()) {// 自己切换的开关 为 false, 但是 主线程还没来得及运行 tickRunnable
          // Example: if the main thread blocks for 5 s, missedTicks goes 1, 2, 3, 4 and the
          // listener fires at 4. Later misses pass 4 and do not fire again until a tick arrives
          // and the count is reset.
          missedTicks += 1;

          // We've missed 4 consecutive intervals. This is an ANR.
          if (missedTicks == 4 && !Debug.isDebuggerConnected()) {
            notifyAnr();
          }
          ticksUntilNextPost = 1; // Keep waiting for the pending tick instead of posting a new one.
        } else {
          ticksUntilNextPost = 0;
        }
      }
    }
  }
}
