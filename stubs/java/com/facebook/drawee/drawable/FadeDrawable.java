// Stand-in for Fresco's fade drawable: holds the hierarchy's layers and shows one of them, with no
// fading; d(drawable, i) sets the drawable of layer i.
package com.facebook.drawee.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class FadeDrawable extends Drawable {
    public final ScaleTypeDrawable[] layers;
    private int shown;

    public FadeDrawable(ScaleTypeDrawable[] layers) {
        this.layers = layers;
    }

    public void d(Drawable drawable, int index) {
        layers[index].d(drawable);
    }

    public void show(int index) {
        shown = index;
        invalidateSelf();
    }

    /** The drawable of the layer shown. */
    @Override
    public Drawable getCurrent() {
        return layers[shown].getCurrent();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        for (ScaleTypeDrawable layer : layers) {
            layer.setBounds(bounds);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        layers[shown].draw(canvas);
    }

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
