// Stand-in for the Audience Network's debug overlay: a drawable over the ad content that, toggled on,
// shows the ad's placement id, package, placement type and viewability checker.
package com.facebook.ads.h.k;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.facebook.ads.internal.protocol.AdPlacementType;

public class DebugOverlay extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String placementId;
    private String packageName;
    private AdPlacementType placementType;
    private Object viewabilityChecker;
    private boolean shown;

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPlacementType(AdPlacementType placementType) {
        this.placementType = placementType;
    }

    public void setViewabilityChecker(Object viewabilityChecker) {
        this.viewabilityChecker = viewabilityChecker;
    }

    /** Is the overlay shown. */
    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
        invalidateSelf();
    }

    /** Hides the overlay. */
    public void hide() {
        setShown(false);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!shown) {
            return;
        }
        paint.setColor(0x99000000);
        canvas.drawRect(getBounds(), paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(24);
        String[] lines = {placementId, packageName, String.valueOf(placementType), String.valueOf(viewabilityChecker)};
        float y = getBounds().top;
        for (String line : lines) {
            y += paint.getTextSize();
            canvas.drawText(String.valueOf(line), getBounds().left + 4, y, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
