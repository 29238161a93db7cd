// Stand-in for Fresco's fade drawable: holds the hierarchy's layers and shows one of them, with no
// fading, as a scale-type drawable that fills its bounds with the layer; d(drawable, i) sets the
// drawable of layer i.
package com.facebook.drawee.drawable;

import android.graphics.drawable.Drawable;

public class FadeDrawable extends ScaleTypeDrawable {
    public final ScaleTypeDrawable[] layers;

    public FadeDrawable(ScaleTypeDrawable[] layers) {
        this.layers = layers;
    }

    public void d(Drawable drawable, int index) {
        layers[index].d(drawable);
    }

    public void show(int index) {
        d(layers[index]);
    }
}
