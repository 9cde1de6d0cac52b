/*
 * Redeclares the library bitmap processing hook under this package's name.
 */
package app.imageloader.processor;

import android.graphics.Bitmap;

public interface BitmapProcessor extends com.nostra13.universalimageloader.core.process.BitmapProcessor {

    Bitmap process(Bitmap bitmap);
}
