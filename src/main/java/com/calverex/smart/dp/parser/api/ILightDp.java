/*
 * Colour dp contract. It covers the current HSV value, command building, a colour description, the
 * range with its min and max, and isNewColorData, which tells which of the two string formats
 * applies.
 */
package com.calverex.smart.dp.parser.api;

import android.content.Context;

import dpvalue.IDp;

/** A colour dp: hsv parse and format, in the old (v1) or new (v2) string format. */
public interface ILightDp extends IDp {
    float[] getColorCurrent();

    String getCommands(String value);

    String getLightColorDesc(Context context);

    int[] getLightColorRange();

    String getStringColorHSV(float[] hsvPoint, int[] hsvValue);

    int[] getColorMax();

    int[] getColorMin();

    boolean isNewColorData();
}
