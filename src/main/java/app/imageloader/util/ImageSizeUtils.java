/*
 * Computes decoding sample sizes and display scales from an image's real size, a target size and a
 * view scale type. A static initializer reads the GL texture limit once into maxBitmapSize.
 * computeImageSampleSize passes its view-based result through computeSampleSize, so the width and
 * height divided by the sample size both stay within that limit. defineTargetSize supplies the
 * target size, with fallbacks for unmeasured views.
 */
package app.imageloader.util;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public final class ImageSizeUtils {

    private static ImageSize maxBitmapSize;

    static {
        int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        // A query that returns 0, or anything below 2048, falls back to 2048; a reported 4096
        // gives 4096 x 4096.
        int width = Math.max(maxTextureSize[0], 2048); // max(max_texture_size, 2048) 最小是2048
        maxBitmapSize = new ImageSize(width, width);
    }

    /**
     * Computes the sample size according to the given scale.
     *
     * @param width        Width (pixels)
     * @param height       Height (pixels)
     * @param scale        The given scale.
     * @param powerOf2Scale Indicates whether to compute a power of 2 sample size.
     * @return The computed sample size.
     */
    private static int computeSampleSize(int width, int height, int scale, boolean powerOf2Scale) {
        final int maxWidth = maxBitmapSize.getWidth();
        final int maxHeight = maxBitmapSize.getHeight();
        // Example with limit 2048 and a 5000 x 3000 image from scale 1: doubling tries 2 (2500 is
        // too wide), then 4 (1250 fits) and returns 4. Stepping by one stops at 3 (1666).
        while (width / scale > maxWidth || height / scale > maxHeight) {
            if (powerOf2Scale) {
                scale *= 2;
            } else {
                scale+=1;
            }
        }
        return scale;
    }

    /**
     * Computes the min sample size according to the given image size and the maximum bitmap size.
     * 最小的采样率
     */
    public static int computeMinImageSampleSize(ImageSize imageSize) {
        final int width = imageSize.getWidth();
        final int height = imageSize.getHeight();
        final int maxWidth = maxBitmapSize.getWidth();
        final int maxHeight = maxBitmapSize.getHeight();
        // Float division with ceil rounds up any overflow: 5000 x 1000 against 2048 gives
        // ceil(2.44) = 3 and ceil(0.49) = 1, so 3.
        final int widthScale = (int) Math.ceil((float) width / maxWidth);
        final int heightScale = (int) Math.ceil((float) height / maxHeight);

        return Math.max(widthScale, heightScale);
    }

    /**
     * @param imageSize
     *            image 的真实size
     * @param maxImageSize
     *            设定的image 最大的 size
     * @param viewScaleType
     *            View 的缩放类型
     * @param powerOf2Scale
     *            是否使用 p^2 的 scale
     */
    public static int computeImageSampleSize(ImageSize imageSize, ImageSize maxImageSize,
            ViewScaleType viewScaleType, boolean powerOf2Scale) {
        final int realWidth = imageSize.getWidth();
        final int realHeight = imageSize.getHeight();
        final int maxWidth = maxImageSize.getWidth();
        final int maxHeight = maxImageSize.getHeight();

        int scale = 1;
        switch (viewScaleType) {
            case FIT_INSIDE:
                if (powerOf2Scale) {
                    final int halfWidth = realWidth / 2;
                    final int halfHeight = realHeight / 2;
                    // Testing half the real size keeps the decoded image at least as large as the
                    // bound. Example: 4000 x 3000 into 500 x 500 stops at 4, where the halves are
                    // 500 x 375, and decodes to 1000 x 750.
                    while ((halfWidth / scale) > maxWidth || (halfHeight / scale) > maxHeight) {
                        scale *= 2;
                    }
                } else {
                    // Integer division truncates, so 4000 x 3000 into 500 x 500 gives max(8, 6) =
                    // 8, a 500 x 375 result.
                    scale = Math.max(realWidth / maxWidth, realHeight / maxHeight); // max
                }
                break;
            case CROP:
                if (powerOf2Scale) {
                    final int halfWidth = realWidth / 2;
                    final int halfHeight = realHeight / 2;
                    // With &&, doubling stops once either half fits. Whenever any doubling
                    // happened, both decoded sides stay above the bound.
                    while ((halfWidth / scale) > maxWidth && (halfHeight / scale) > maxHeight) {
                        scale *= 2;
                    }
                } else {
                    // Example: 4000 x 3000 into 500 x 500 gives min(8, 6) = 6, so the short side
                    // decodes to 500 and the long side to 666.
                    scale = Math.min(realWidth / maxWidth, realHeight / maxHeight); // min
                }
                break;
        }

        // A bound larger than the image makes the divisions 0, and a scale type with no case
        // leaves 1; either way the minimum is 1, meaning no subsampling.
        if (scale < 1) {
            scale = 1;
        }
        return computeSampleSize(realWidth, realHeight, scale, powerOf2Scale);
    }

    /**
     * Computes maximum sampled image size. <br />
     * Image will be decoded with scale which less or equal to computed sample
     * size.
     *
     * @param imageAware
     *            Target View params (width and height)
     * @param maxImageSize
     *            Maximum image size. Used where the view size is not positive.
     * @return Maximum sampled image size
     */
    public static ImageSize defineTargetSize(ImageAware imageAware, ImageSize maxImageSize) {
        int width = imageAware.getWidth();
        // Width and height fall back independently: a view 300 wide but 0 high yields 300 by the
        // maxImageSize height.
        if (width <= 0) {
            width = maxImageSize.getWidth();
        }
        int height = imageAware.getHeight();
        if (height <= 0) {
            height = maxImageSize.getHeight();
        }
        return new ImageSize(width, height);
    }

    /**
     * Computes scale of target size regarding to image size.
     * 计算 target size 与 image size 的 比例
     *
     * @param imageSize
     *            image size
     * @param targetSize
     *            Target (View) size
     * @param viewScaleType
     *            View scale type
     * @param stretch
     *            Whether stretch should be performed.
     * @return Computed scale
     */
    public static float computeImageScale(ImageSize imageSize, ImageSize targetSize, ViewScaleType viewScaleType,
            boolean stretch) {
        final int realWidth = imageSize.getWidth();
        final int realHeight = imageSize.getHeight();
        final int viewWidth = targetSize.getWidth();
        final int viewHeight = targetSize.getHeight();

        float scale = 1;
        float widthScale =  ((float) realWidth / viewWidth);
        float heightScale = ((float) realHeight / viewHeight);

        int destWidth;
        int destHeight;
        // Picks the side that matches the view exactly: FIT_INSIDE scales by the larger ratio and
        // CROP by the smaller. Example: 1000 x 500 into 200 x 200 has ratios 5 and 2.5, so
        // FIT_INSIDE gives 200 x 100 and CROP gives 400 x 200.
        if ((viewScaleType == ViewScaleType.FIT_INSIDE && widthScale >= heightScale) || (viewScaleType == ViewScaleType.CROP && widthScale < heightScale)) {
            destWidth = viewWidth;
            destHeight = (int) ((float) realHeight / widthScale);
        } else {
            destWidth = (int) ((float) realWidth / heightScale);
            destHeight = viewHeight;
        }

        // Without stretch, the scale changes only when both sides shrink, so an image smaller than
        // the view keeps 1. With stretch, a change on both sides applies. In the example above,
        // FIT_INSIDE returns 0.2 and CROP returns 0.4.
        if ((!stretch && destWidth < realWidth && destHeight < realHeight)
                || (stretch && destWidth != realWidth && destHeight != realHeight)) {
            scale = destWidth / (float) realWidth;
        }
        return scale;
    }
}
