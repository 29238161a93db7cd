// Stand-in for Fresco's scaling: the one scale type that the callers use, e, fits a drawable into
// its bounds whole, centred and with its aspect kept.
package com.facebook.drawee.drawable;

import android.graphics.Rect;

public class ScalingUtils {
    public interface ScaleType {
        ScaleType e = (bounds, width, height) -> {
            if (width <= 0 || height <= 0) {
                return new Rect(bounds);
            }
            float scale = Math.min(bounds.width() / (float) width, bounds.height() / (float) height);
            int w = Math.round(width * scale), h = Math.round(height * scale);
            int left = bounds.left + (bounds.width() - w) / 2, top = bounds.top + (bounds.height() - h) / 2;
            return new Rect(left, top, left + w, top + h);
        };

        /** Where a drawable of this size goes in the bounds. */
        Rect place(Rect bounds, int width, int height);
    }
}
