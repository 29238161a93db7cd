// Stand-in for Fresco's drawee hierarchy: seven layers, each a scale-type drawable, of which the
// fade drawable shows one: the placeholder (1) until the image (2) comes, or the failure image
// (5). Shortened names as the callers use them: b resources, c rounding, e the fade drawable,
// j(i) the parent drawable of a layer, k(i) its scale-type drawable.
package com.facebook.drawee.generic;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.facebook.drawee.drawable.FadeDrawable;
import com.facebook.drawee.drawable.ScaleTypeDrawable;

public class GenericDraweeHierarchy {
    private static final int PLACEHOLDER = 1, ACTUAL = 2, FAILURE = 5, LAYERS = 7;
    public final Resources b;
    public RoundingParams c;
    public final FadeDrawable e;

    public GenericDraweeHierarchy(Resources resources) {
        b = resources;
        ScaleTypeDrawable[] layers = new ScaleTypeDrawable[LAYERS];
        for (int i = 0; i < LAYERS; i++) {
            layers[i] = new ScaleTypeDrawable();
        }
        e = new FadeDrawable(layers);
    }

    public ScaleTypeDrawable j(int index) {
        return k(index);
    }

    public ScaleTypeDrawable k(int index) {
        return e.layers[index];
    }

    public void reset() {
        e.d(null, ACTUAL);
        e.show(PLACEHOLDER);
    }

    public void setImage(Drawable drawable) {
        e.d(drawable, ACTUAL);
        e.show(ACTUAL);
    }

    public void setFailure() {
        e.show(FAILURE);
    }
}
