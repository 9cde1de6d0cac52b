/*
 * Turns touch events into gestures through a GestureDetector. Vertical flings that pass distance
 * and speed limits go to onSwipeDown or onSwipeUp. When the quick-scroll preference is on, drags
 * that start in the rightmost eighth of the screen pass the finger's y position to the web view of
 * the fragment tagged "MF". Width, web view and preference are read once, in the constructor.
 */
package com.evvofen.forumtalker.views;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.evvofen.v.forumtalker.MainFragment;

public class SwipeTouchListener implements View.OnTouchListener {
    private YaWebView webView;
    private final GestureDetector gestureDetector = new GestureDetector(new SwipeGestureListener());
    private boolean quickScroll;
    private int edgeThreshold; // start of the right-hand eighth of the screen

    public SwipeTouchListener(AppCompatActivity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels; // pixel width of the screen
        // For example, a width of 1080 gives 1080 - 135 = 945, so touches that start past x 945
        // fall in the edge strip.
        edgeThreshold = width - width / 8;

        // The fragment tagged "MF" must already be attached when this listener is constructed.
        webView = ((MainFragment) activity.getSupportFragmentManager().findFragmentByTag("MF")).getWebView();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        quickScroll = prefs.getBoolean("IS_QUICK_SCROLL", false);
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                // Flings that start in the edge strip are consumed here, so a quick-scroll drag is
                // never also read as a swipe.
                if (quickScroll && e1.getX() > edgeThreshold) {
                    return true;
                }
                float diffY = e2.getY() - e1.getY();
                // Both more than 100 px of vertical travel and more than 2500 px/s of speed are
                // needed, and a positive diffY means the finger moved down.
                if (Math.abs(diffY) > 100.0F && Math.abs(velocityY) > 2500.0F) {
                    result = diffY > 0 ? onSwipeDown() : onSwipeUp();
                }
            } catch (Exception e) {
                Log.d("MyLogs", "OnSwipeTouchListener onFling e: " + e.getMessage());
            }
            return result;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (quickScroll && e1.getX() > edgeThreshold) {
                return webView.scrollToFraction(e2.getY());
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    public boolean onSwipeDown() {
        throw null;
    }

    public boolean onSwipeUp() {
        throw null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
