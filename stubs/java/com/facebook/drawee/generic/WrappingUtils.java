// Stand-in for Fresco's drawable wrapping: c(...) would round the drawable as the parameters say;
// the stand-in rounds no corners and answers the drawable itself.
package com.facebook.drawee.generic;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class WrappingUtils {
    public static Drawable c(Drawable drawable, RoundingParams roundingParams, Resources resources) {
        return drawable;
    }
}
