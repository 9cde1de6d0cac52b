/*
 * Gives an empty body to every callback of this package's ImageLoadingListener, so a subclass
 * overrides only the events it handles. An instance passed unchanged ignores all loading events.
 */
package app.imageloader.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

/**
 * Helper class for implementation of {@link ImageLoadingListener} interface. You can override only methods which you
 * need to handle.
 */
public class SimpleImageLoadingListener implements ImageLoadingListener {
    @Override
    public void onLoadingStarted(String imageUri, View view) {
        // Do nothing
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // Do nothing
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Do nothing
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        // Do nothing
    }
}
