/*
 * Redeclares the library progress callback, which reports current and total amounts for one image
 * load.
 */
package app.imageloader.listener;

import android.view.View;

public interface ImageLoadingProgressListener extends com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener {
	void onProgressUpdate(String imageUri, View view, int current, int total);
}
