/*
 * Builds cache keys as the URI plus a "_WxH" suffix and compares keys by URI alone, so sizes of
 * one image compare equal.
 */
package app.imageloader.util;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.Comparator;

public final class CacheKeyUtils {
    public static String generateKey(String imageUri, ImageSize targetSize) {
        // Example: "a/b_c.png" at 100 x 200 gives "a/b_c.png_100x200".
        return new StringBuilder(imageUri).append("_").append(targetSize.getWidth()).append("x").append(targetSize.getHeight()).toString();
    }

    public static Comparator<String> createKeyComparator() {
        return new Comparator<String>() {
            // lastIndexOf finds the suffix separator even when the URI itself contains
            // underscores. A key with no underscore makes substring throw.
            @Override
            public int compare(String key1, String key2) {
                // Compare keys without the trailing "_WxH" size suffix
                return key1.substring(0, key1.lastIndexOf("_")).compareTo(key2.substring(0, key2.lastIndexOf("_")));
            }
        };
    }
}
