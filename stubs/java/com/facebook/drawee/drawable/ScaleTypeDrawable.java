// Stand-in for Fresco's scale-type drawable: draws its drawable placed in its bounds as the scale
// type says. Shortened names as the callers use them: e the scale type, f its state, o() places
// the drawable again, d(drawable) sets it.
package com.facebook.drawee.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ScaleTypeDrawable extends Drawable {
    public ScalingUtils.ScaleType e = ScalingUtils.ScaleType.e;
    public Object f;
    private Drawable drawable;

    public void d(Drawable drawable) {
        this.drawable = drawable;
        o();
        invalidateSelf();
    }

    public void o() {
        if (drawable != null) {
            drawable.setBounds(e.place(getBounds(), drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        }
    }

    @Override
    public Drawable getCurrent() {
        return drawable == null ? this : drawable.getCurrent();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        o();
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }

    /**
     * Alpha and colour filter are dropped here, and opacity is fixed, unlike Fresco, which passes
     * them on to the wrapped drawable.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
